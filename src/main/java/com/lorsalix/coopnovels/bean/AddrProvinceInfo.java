/*
 * Root of the address tree: a province name with its AddrCityInfo cities, each holding its own
 * districts.
 */
package com.lorsalix.coopnovels.bean;

import java.util.List;

public class AddrProvinceInfo {

	private String name;
	private List<AddrCityInfo> cityList;

	public AddrProvinceInfo() {
		super();
	}

	public AddrProvinceInfo(String name, List<AddrCityInfo> cityList) {
		super();
		this.name = name;
		this.cityList = cityList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AddrCityInfo> getCityList() {
		return cityList;
	}

	public void setCityList(List<AddrCityInfo> cityList) {
		this.cityList = cityList;
	}

	@Override
	public String toString() {
		// The city list prints through each city's toString, which in turn prints its districts,
		// so one call dumps the whole province.
		return "AddrProvinceInfo [name=" + name + ", cityList=" + cityList
				+ "]";
	}

}
