/*
 * Exposes template processing as a service that checks its input and hands expression substitution
 * and detection to one BxELProcessor, which is created during InitService. The two shorter
 * ProcessData overloads supply the root screen context and no URL encoding, then call the
 * three-argument form, so validation sits in one place.
 */
package dalbetia.mobile.service;

import android.text.TextUtils;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.service.template.el.BxELProcessor;

/**
 * Implementation of the <code>BxTemplateService</code> interface.
 */
class BxTemplateServiceImpl extends BxBaseService implements BxTemplateService {
	
	/** The EL processor implementation. */
	private BxELProcessor elProcessor;

	/*
	 * @see dalbetia.mobile.service.BxBaseService#InitService()
	 */
	@Override
	void InitService() {
		// Once the base service reports it is initialized, repeated calls keep the existing
		// processor. InitService must have run before ProcessData or HasTemplates, because
		// elProcessor is only assigned here.
		if(!IsInitialized()) {
			elProcessor = new BxELProcessor();
			super.InitService();
		}
	}
	
	/**
	 * @see dalbetia.mobile.service.BxTemplateService#ProcessData(java.lang.String)
	 */
	public String ProcessData(String source) {
		return ProcessData(source, BxDataContext.GetRootScreenContext(), false);
	}
	
	/**
	 * @see dalbetia.mobile.service.BxTemplateService#ProcessData(java.lang.String, dalbetia.mobile.model.datacontext.BxDataContext)
	 */
	public String ProcessData(String source, BxDataContext dataContext) {
		return ProcessData(source, dataContext, false);
	}
	
	/**
	 * @see dalbetia.mobile.service.BxTemplateService#ProcessData(java.lang.String, dalbetia.mobile.model.datacontext.BxDataContext, boolean)
	 */
	@Override
	public String ProcessData(String source, BxDataContext dataContext, boolean urlEncoded) {
		// An empty or null source is rejected here before it reaches the processor, which applies
		// the same check.
		if (TextUtils.isEmpty(source)) {
			throw new IllegalArgumentException("'source' cannot be NULL or EMPTY string when processing for template.");
		}
		
		return elProcessor.ProcessData(source, dataContext, urlEncoded);
	}

	/**
	 * @see dalbetia.mobile.service.BxTemplateService#HasTemplates(java.lang.String)
	 */
	public boolean HasTemplates(String source) {
		if (TextUtils.isEmpty(source)) {
			throw new IllegalArgumentException("'source' cannot be NULL or EMPTY string when processing for template.");
		}
		
		return elProcessor.HasEL(source);
	}

}
