#!/usr/bin/env bash
# Stand-in for the cluster the code was written for: starts the real servers on this machine.
#   stubs/cluster.sh start   Redis 6379 + Sentinel 26379 (master "mymaster"), Kafka on localhost:9092,
#                            HDFS on localhost:9000 and HBase with ZooKeeper on 2181, with the jobs' tables
#   stubs/cluster.sh stop    ends them by the process ids that start recorded
#   stubs/cluster.sh test    start, mvn -B package (the tests), stop, with the tests' exit code
# All data lives in $CLUSTER_DIR (default: a folder under the temp dir), made anew at each start.
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
dir=${CLUSTER_DIR:-${TMPDIR:-/tmp}/walmart-dc-cluster}
log4j="file:$stubs/../src/main/resources/log4j.properties"

# waits until the command succeeds, at most $1 seconds
await() {
	local limit=$1; shift
	for _ in $(seq "$limit"); do
		if "$@" >/dev/null 2>&1; then return 0; fi
		sleep 1
	done
	echo "not up after ${limit}s: $*" >&2
	return 1
}

classpath() {
	(cd "$stubs/$1" && mvn -B -q dependency:build-classpath -Dmdep.outputFile="$dir/$1.cp" >&2)
	cat "$dir/$1.cp"
}

start() {
	if [ -f "$dir/pids" ]; then stop; fi
	rm -rf "$dir" && mkdir -p "$dir"
	# the tools' host names, for -Djdk.net.hosts.file=stubs/hosts; with this machine's own name too,
	# which Hadoop and Jedis look up
	echo "127.0.0.1 localhost $(hostname) cluster-node1.example cluster-node2.example cluster-node3.example" \
		"data-node1.example data-node2.example data-node3.example" >"$stubs/hosts"
	if ! command -v redis-sentinel >/dev/null; then
		apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server redis-sentinel
	fi

	redis-server "$stubs/redis/redis.conf" --dir "$dir" --logfile "$dir/redis.log" >/dev/null 2>&1 &
	echo $! >>"$dir/pids"
	await 30 redis-cli -p 6379 ping
	cp "$stubs/redis/sentinel.conf" "$dir/sentinel.conf"
	redis-sentinel "$dir/sentinel.conf" --dir "$dir" --logfile "$dir/sentinel.log" >/dev/null 2>&1 &
	echo $! >>"$dir/pids"
	await 30 bash -c "redis-cli -p 26379 sentinel get-master-addr-by-name mymaster | grep -q 6379"
	echo "redis and sentinel up"

	local kcp; kcp=$(classpath kafka)
	cp "$stubs/kafka/server.properties" "$dir/server.properties"
	echo "log.dirs=$dir/kafka" >>"$dir/server.properties"
	java -cp "$kcp" -Dlog4j.configuration="$log4j" kafka.tools.StorageTool format -t "$(java -cp "$kcp" kafka.tools.StorageTool random-uuid 2>/dev/null)" -c "$dir/server.properties" >"$dir/kafka-format.log"
	java -Xmx512m -cp "$kcp" -Dlog4j.configuration="$log4j" kafka.Kafka "$dir/server.properties" >"$dir/kafka.log" 2>&1 &
	echo $! >>"$dir/pids"
	await 60 grep -q "Kafka Server started" "$dir/kafka.log"
	echo "kafka up"

	local hcp; hcp=$(classpath hbase)
	java -Xmx2g -cp "$hcp" -Dlog4j.configuration="$log4j" --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
		"$stubs/hbase/ClusterLauncher.java" "$dir" >"$dir/hbase.log" 2>&1 &
	echo $! >>"$dir/pids"
	await 240 grep -qx ready "$dir/hbase.log"
	grep "^table " "$dir/hbase.log"
	echo "hdfs and hbase up: ready"
}

stop() {
	[ -f "$dir/pids" ] || return 0
	local pids; pids=$(cat "$dir/pids")
	kill $pids 2>/dev/null || true
	for _ in $(seq 60); do
		kill -0 $pids 2>/dev/null || break
		sleep 1
	done
	kill -9 $pids 2>/dev/null || true
	rm -f "$dir/pids"
	echo "stopped"
}

case "${1:-}" in
start) start ;;
stop) stop ;;
test)
	trap stop EXIT
	start
	(cd "$stubs/.." && mvn -B package)
	;;
*) echo "usage: $0 start|stop|test" >&2; exit 2 ;;
esac
