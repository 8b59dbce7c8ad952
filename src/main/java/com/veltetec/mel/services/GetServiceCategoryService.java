/*
 * Fetches the service-category tree and parses it with its own SAX handler, which nests "item"
 * elements under the "data" or "item" record that encloses them. Each top-level "data" record is
 * filled when its element closes. It is then reported through the service's progress callback with
 * a running count and the total read from "dataset". Nested items reach callers only through their
 * parents' child lists. Text from any other element is stored as a raw field of the record that is
 * currently open.
 */
package com.veltetec.mel.services;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetServiceCategoryService extends SdWebServiceBasic<GetServiceCategoryService.Input> {
	
	public GetServiceCategoryService() {
		super();
	}
	
	
	@Override
	protected String getUrl() {
		String parameter = "";
		if (input != null) {
			String query = "";
			if (input.estateId != null) {
				query += "estateid=" + input.estateId;
			}
			parameter = query;
		}
		
		// The random "rd" is added only when no estate id is given, so estate id 7 yields
		// "?estateid=7" with no "rd".
		if (parameter.equals("") == false) {
			parameter = "?" + parameter;
		} else if (parameter.equals("")) {
			parameter = "?rd=" + MathTools.randomEngine.nextInt();
		}
		String url = "http://www.webservice.example/aic_mobile_2/service/getservicecategory" + parameter;
		return url;
	}
	
	@Override
	protected SdWebServiceData createData() {
		return new ServiceCategoryItem();
	}
	
	@Override
	protected DefaultXmlHandler createXmlHandler() {
		return new ServiceTypeHandler();
	}
	
	
	
	public class Input {
		public String estateId;
	}
	
	public Input getInput() {
		this.input = new Input();
		return input;
	}
	

	public class ServiceTypeHandler extends SdWebServiceXmlHandler {

		private ServiceCategoryItem currentParent	= null;
		private ServiceCategoryItem currentItem	= null;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Clearing the buffer at every start tag means the text read at an end tag is only
			// what followed the most recent start tag.
			buffer.setLength(0);
			
			if (localName.equals("dataset")) {
				int index = attributes.getIndex("total");
				if (index > -1) {
					try {
						// A "total" that is not a number leaves total unchanged and only prints
						// the stack trace.
						total = Integer.parseInt(attributes.getValue("total"));
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
			} else if (localName.equals("data")) {
				currentItem = new ServiceCategoryItem();
				currentItem.level = 0;
			} else if (localName.equals("items")) {
			} else if (localName.equals("item")) {
				// The open record becomes the parent before the new one is made, so an item inside
				// "data" gets level 1 and an item inside that gets level 2.
				if (currentItem != null)
					currentParent = currentItem;

				currentItem = new ServiceCategoryItem();
				currentItem.level = currentParent != null ? currentParent.level + 1 : 0;
				if (currentParent != null) {
					currentParent.addChild(currentItem);
				}
				currentItem.parent = currentParent;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Only "data" records raise progress, and currentCount counts them one by one against
			// total.
			if (localName.equals("data")) {
				currentCount++;
				
				currentItem.content = buffer.toString();
				currentItem.populateData();
				
				Progress progress = new Progress();
				progress.item = currentItem;
				progress.total = total;
				progress.value = currentCount;
				onProgressChanged(progress);
			} else if (localName.equals("item")) {
				if (currentItem != null) {
					currentItem.content = buffer.toString();
					currentItem.populateData();
				}
				// Closing an item makes its parent current again and moves one level up the tree.
				// "data" records have no parent, so leaving a top-level item sets currentParent
				// back to null.
				currentItem = currentParent;
				currentParent = currentItem == null ? null : currentItem.parent;
			} else if (localName.equals("dataset")) {
				
			} else {
				// A leaf element must sit inside a "data" or "item" element, because its text goes
				// into the current record's raw map under the element's local name.
				currentItem.raw.put(localName, buffer.toString());
			}
		}
		
		@Override
		protected void onProgressChanged(Progress progress) {
			GetServiceCategoryService.this.onProgressChanged(progress);
		}
		
	}
	
	
	/**
	 * One node of the category tree: level is its depth (0 for "data"), and parent and child link
	 * it up and down.
	 */
	public static class ServiceCategoryItem extends SdWebServiceData {

		public int id;
		public String name;
		public int servicesCount;
		public String servicesId;
		public int organisationsCount;
		public String organisationsId;
		public int level;
		public boolean hideChildren;
		public ServiceCategoryItem parent;
		
		private ArrayList<ServiceCategoryItem> child = new ArrayList<GetServiceCategoryService.ServiceCategoryItem>();

		public void addChild(ServiceCategoryItem item) {
			this.child.add(item);
		}
		
		public ArrayList<ServiceCategoryItem> getChild() {
			return child;
		}
		
		public int getChildCount() {
			return child != null ? child.size() : 0;
		}
		
		/**
		 * Both sums cover only direct children, not deeper descendants.
		 */
		public int getChildServicesCount() {
			int total = 0;
			for (ServiceCategoryItem item : child) {
				total += item.servicesCount;
			}
			return total;
		}
		
		public int getChildOrganisationsCount() {
			int total = 0;
			for (ServiceCategoryItem item : child) {
				total += item.organisationsCount;
			}
			return total;
		}
		
		@Override
		protected void populateData() {
			this.id = getInt("id");
			this.name = getString("name");
			this.servicesCount = getInt("services_count", 0);
			this.servicesId = getString("services_id");
			this.organisationsCount = getInt("organisations_count", 0);
			this.organisationsId = getString("organisations_id");
			// Every populated record starts with hideChildren set to true.
			this.hideChildren = true;
		}
		
	}
	
}
