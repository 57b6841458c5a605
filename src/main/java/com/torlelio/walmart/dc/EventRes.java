/*
 * Holds a flat record of fifteen String fields, with a getter and a setter for each and a toString
 * that prints every field. JsonConversion.getEventResObjectByJson fills these objects with
 * fastjson, which matches JSON keys to the setter names. For example, a key "kword" is set through
 * setKword and a key "from" through setFrom. Renaming a setter therefore changes which JSON key it
 * reads.
 */
package com.torlelio.walmart.dc;

public class EventRes {
	/**
	 * Every field starts null and stays null when the parsed JSON lacks its key.
	 */
	private String id;
	private String domPos;
	private String type;
	private String typeCN;
	private String kword;
	private String cg;
	private String cgCN;
	private String sort;
	private String sortCN;
	private String state;
	private String stateCN;
	private String from;
	private String fromCN;
	private String rid;
	private String upc;
	
	public String getRid()
	{
		return rid;
	}
	
	public void setRid(String rid)
	{
		this.rid = rid;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getDomPos()
	{
		return domPos;
	}
	
	public void setDomPos(String domPos)
	{
		this.domPos = domPos;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}

	public String getTypeCN()
	{
		return typeCN;
	}

	public void setTypeCN(String typeCN)
	{
		this.typeCN = typeCN;
	}

	public String getKword()
	{
		return kword;
	}
	
	public void setKword(String kword)
	{
		this.kword = kword;
	}
	
	public String getCg()
	{
		return cg;
	}
	
	public void setCg(String cg)
	{
		this.cg = cg;
	}
	public String getCgCN()
	{
		return cgCN;
	}
	public void setCgCN(String cgCN)
	{
		this.cgCN = cgCN;
	}
	public String getSort()
	{
		return sort;
	}
	public void setSort(String sort)
	{
		this.sort = sort;
	}
	public String getSortCN()
	{
		return sortCN;
	}
	public void setSortCN(String sortCN)
	{
		this.sortCN = sortCN;
	}
	public String getState()
	{
		return state;
	}
	public void setState(String state)
	{
		this.state = state;
	}
	public String getStateCN()
	{
		return stateCN;
	}
	public void setStateCN(String stateCN)
	{
		this.stateCN = stateCN;
	}
	public String getFrom()
	{
		return from;
	}
	public void setFrom(String from)
	{
		this.from = from;
	}
	public String getFromCN()
	{
		return fromCN;
	}
	public void setFromCN(String fromCN)
	{
		this.fromCN = fromCN;
	}
	public String getUpc()
	{
		return upc;
	}
	public void setUpc(String upc)
	{
		this.upc = upc;
	}

	@Override
	public String toString()
	{
		// Lists all fifteen fields, with rid and upc placed last. String concatenation prints
		// unset fields as the text "null".
		return "EventRes [id=" + id + ", domPos=" + domPos + ", type=" + type + ", typeCN=" + typeCN + ", kword=" + kword + ", cg=" + cg + ", cgCN=" + cgCN + ", sort=" + sort + ", sortCN=" + sortCN
				+ ", state=" + state + ", stateCN=" + stateCN + ", from=" + from + ", fromCN=" + fromCN + ", rid=" + rid + ", upc=" + upc + "]";
	}

}
