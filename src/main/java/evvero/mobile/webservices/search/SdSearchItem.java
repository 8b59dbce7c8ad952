/*
 * Holds one search hit and copies its values from the raw key/value map into typed fields when
 * populateData runs. The search XML handler calls populateData after filling raw from one data
 * element's children.
 */
package evvero.mobile.webservices.search;

import android.graphics.Bitmap;

import evvero.mobile.webservices.SdWebServiceData;

public class SdSearchItem extends SdWebServiceData {
	
	public String id = null;
	public String venue = null;
	public String address = null;
	public int type = 0;
	public String placeId = null;
	public String addressId = null;
	public String linkId = null;
	public String provinceId = null;
	public String provinceName = null;
	public double longitude = 0;
	public double latitude = 0;
	public String city = null;
	public String postal = null;
	public int totalBusiness = 0;
	public String companyId = null;
	public String stateId = null;
	public String imageUrl = null;
	public Bitmap image = null;
	public String block = null;
	public int category = 0;

	/**
	 * Each field reads one short key; x and y become longitude and latitude, each defaulting to 0.
	 * image and block are not set here and stay null.
	 */
	@Override
	protected void populateData() {
		this.id = this.getString("id");
		this.venue = this.getString("v");
		this.address = this.getString("a");
		this.type = this.getInt("t");
		this.placeId = this.getString("pid");
		this.addressId = this.getString("aid");
		this.linkId = this.getString("lid");
		this.provinceId = this.getString("pvid");
		this.provinceName = this.getString("pvname");
		this.longitude = this.getDouble("x", 0);
		this.latitude = this.getDouble("y", 0);
		this.city = this.getString("cy");
		this.postal = this.getString("zip");
		this.totalBusiness = this.getInt("tbiz");
		this.companyId = this.getString("cid");
		this.stateId = this.getString("stid");
		this.imageUrl = this.getString("img");
		this.category = this.getInt("cat");
	}
	
}
