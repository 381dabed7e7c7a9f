/*
 * Leaf of the address tree: a district name paired with its zip code, both plain strings with no
 * format check.
 */
package com.lorsalix.coopnovels.bean;

public class AddrDistrictInfo {

	private String name;
	/**
	 * Held as a String, so leading zeros are kept and any text is accepted unchanged.
	 */
	private String zipcode;

	public AddrDistrictInfo() {
		super();
	}

	public AddrDistrictInfo(String name, String zipcode) {
		super();
		this.name = name;
		this.zipcode = zipcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	@Override
	public String toString() {
		return "AddrDistrictInfo [name=" + name + ", zipcode=" + zipcode + "]";
	}

}
