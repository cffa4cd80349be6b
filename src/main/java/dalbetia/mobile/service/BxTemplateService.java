package dalbetia.mobile.service;

import dalbetia.mobile.model.datacontext.BxDataContext;

/**
 * The <tt>BxTemplateService</tt> defines a service that provides data templates processing.
 */
public interface BxTemplateService {
	
	/**
	 * Returns true if the textual data in the textData parameter has template variables.
	 * @param textData
	 * @return boolean
	 */
	boolean HasTemplates(String textData);

	/**
	 * Returns formated text with the global application context processed data in it.
	 * @param formatedText
	 * @return String
	 */
	String ProcessData(String formatedText);

	/**
	 * Returns formated text with the given data context processed data in it.
	 * @param formatedText
	 * @param dataCtx
	 * @return String
	 */
	String ProcessData(String formatedText, BxDataContext dataCtx);
	
	/**
	 * Returns formated text with the given data context processed data in it.
	 * @param formatedText
	 * @param dataCtx
	 * @return String
	 */
	String ProcessData(String formatedText, BxDataContext dataCtx, boolean encodeValues);
	
}
