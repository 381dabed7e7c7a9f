/*
 * Holds one city in a three-level address tree: its name and the AddrDistrictInfo districts under
 * it. The list reference is stored and handed back as passed, so the caller and this bean share
 * one list.
 */
package com.lorsalix.coopnovels.bean;

import java.util.List;

public class AddrCityInfo {

	private String name;
	private List<AddrDistrictInfo> districtList;

	public AddrCityInfo() {
		super();
	}

	public AddrCityInfo(String name, List<AddrDistrictInfo> districtList) {
		super();
		this.name = name;
		this.districtList = districtList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AddrDistrictInfo> getDistrictList() {
		return districtList;
	}

	public void setDistrictList(List<AddrDistrictInfo> districtList) {
		this.districtList = districtList;
	}

	@Override
	public String toString() {
		// The district list prints through each AddrDistrictInfo's own toString, so one call shows
		// the city with every district and zip code.
		return "AddrCityInfo [name=" + name + ", districtList=" + districtList
				+ "]";
	}
}
