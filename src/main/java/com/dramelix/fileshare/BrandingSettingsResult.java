package com.dramelix.fileshare;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingSettingsResult extends Result {
	/**
	 * Stays null after the no-argument constructor; the JSON constructor always makes it a list,
	 * which is empty when the JSON has no usable MetaList.
	 */
	ArrayList<PeerBrandingSettings> MetaList = null;
	
	private String brandName;
	private String ssoLink;
	private String ssoName;
	private String theme;
	private String copyRight;


	public BrandingSettingsResult() {
		super();
	}
	
    public BrandingSettingsResult(JSONObject jresult) {
		super(jresult);
		MetaList = new ArrayList<PeerBrandingSettings>();
		
        if (jresult.has("MetaList") & !jresult.isNull("MetaList"))
        	try {
        		JSONArray jrlist=jresult.getJSONArray("MetaList");
			    if (jrlist!=null){
			    	int nsize=jrlist.length();
			    	for (int ix=0;ix<nsize;ix++){
			    		PeerBrandingSettings pbs=new PeerBrandingSettings(jrlist.getJSONObject(ix));
			    		MetaList.add(pbs);
			    		
			    		// Later entries overwrite earlier ones, so entries naming "A" and then "B"
			    		// leave brandName as "B"; an empty value never clears a value set by an
			    		// earlier entry.
			    		if(!TextUtils.isEmpty(pbs.mBrand_ProductName)){
			    			brandName=pbs.mBrand_ProductName;
			    		}
			    		
			    		if(!TextUtils.isEmpty(pbs.mBrand_WebUITheme)){
			    			theme=pbs.mBrand_WebUITheme;
			    		}
			    		
			    		if(!TextUtils.isEmpty(pbs.mBrand_SSOLink)){
			    			ssoLink=pbs.mBrand_SSOLink;
			    		}
			    		
			    		if(!TextUtils.isEmpty(pbs.mBrand_SSOName)){
			    			ssoName=pbs.mBrand_SSOName;
			    		}
			    		
			    		if(!TextUtils.isEmpty(pbs.mBrand_CopyRight)){
			    			copyRight=pbs.mBrand_CopyRight;
			    		}

			    	}
			    }
			    
			    // Reached only when the whole array parsed; a JSONException partway through skips
			    // this cleanup and leaves MetaList holding the entries read before it.
			    GladSettings sets = new GladSettings();
			    if (TextUtils.isEmpty(brandName)) {
			    	sets.DelSettings("ProductName");
			    	MainActivity.productName = MainActivity.mThisActivity.getString(R.string.productname);
			    }
				if (TextUtils.isEmpty(copyRight)) {
					sets.DelSettings("CopyRight");
				}
				
				sets.Close();
			    
        	}catch(JSONException ex) {
				Log.e("GladProvider", "BrandingSettingsResult: "+ex.getMessage());
			}
	}

	public ArrayList<PeerBrandingSettings> getMetaList() {
		return MetaList;
	}

	public String getBrandName() {
		return brandName;
	}

	public String getSsoLink() {
		return ssoLink;
	}

	public String getSsoName() {
		return ssoName;
	}

	public String getTheme() {
		return theme;
	}

	public String getCopyRight() {
		return copyRight;
	}
	public void setMetaList(ArrayList<PeerBrandingSettings> metaList) {
		MetaList=metaList;
	}
	
}
