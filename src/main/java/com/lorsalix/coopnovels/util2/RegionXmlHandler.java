/*
 * Builds a province, city and district tree from a region XML document as a SAX parser streams it.
 * On each opening province, city or district tag it starts a new object and reads its name, and
 * for a district its zip code, from the attributes by position. On the matching closing tag it
 * adds the finished object to its parent: districts to the current city, cities to the current
 * province and provinces to the result list. Correct output therefore needs districts nested in
 * cities and cities in provinces, with the name attribute first. Read the list with getProvinces
 * after parsing ends.
 */
package com.lorsalix.coopnovels.util2;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.lorsalix.coopnovels.bean.AddrCityInfo;
import com.lorsalix.coopnovels.bean.AddrDistrictInfo;
import com.lorsalix.coopnovels.bean.AddrProvinceInfo;

public class RegionXmlHandler extends DefaultHandler {


    private List<AddrProvinceInfo> provinces = new ArrayList<>();


    /**
     * These placeholders are replaced on each opening tag; they only keep the fields non-null
     * before the first tag arrives.
     */
    AddrProvinceInfo currentProvince = new AddrProvinceInfo();
    AddrCityInfo currentCity = new AddrCityInfo();
    AddrDistrictInfo currentDistrict = new AddrDistrictInfo();

    /**
     * Returns the same list the handler fills, so reading it during parsing shows a partial
     * result.
     */
    public List<AddrProvinceInfo> getProvinces() {
        return provinces;
    }

    /**
     * No setup is needed here because the result list is created when the handler is built.
     */
    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Matches on qName, so the element names must appear without a namespace prefix.
        if (qName.equals("province")) {
            currentProvince = new AddrProvinceInfo();
            // Reads the first attribute by index, not by name, so reordering attributes in the XML
            // changes which value becomes the name.
            currentProvince.setName(attributes.getValue(0));
            currentProvince.setCityList(new ArrayList<AddrCityInfo>());
        } else if (qName.equals("city")) {
            currentCity = new AddrCityInfo();
            currentCity.setName(attributes.getValue(0));
            currentCity.setDistrictList(new ArrayList<AddrDistrictInfo>());
        } else if (qName.equals("district")) {
            currentDistrict = new AddrDistrictInfo();
            currentDistrict.setName(attributes.getValue(0));
            // The zip code is taken from the second attribute, so a district tag with only one
            // attribute gives a null zip code.
            currentDistrict.setZipcode(attributes.getValue(1));
        }

    }

    /**
     * Element text is ignored; all data comes from attributes.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Each closing tag attaches the object built by its opening tag to the object currently
        // open one level up. For example, the closing district tag adds the district to the city
        // most recently opened.
        if (qName.equals("district")) {
            currentCity.getDistrictList().add(currentDistrict);
        } else if (qName.equals("city")) {
            currentProvince.getCityList().add(currentCity);
        } else if (qName.equals("province")) {
            provinces.add(currentProvince);
        }

    }


}
