/*
 * Views that can be set up either from a data context or from a ready view factory.
 */
package dalbetia.mobile.view;

import dalbetia.mobile.model.datacontext.BxDataContext;

public interface BxDataContextAwareView
{
    void InitWithDataContext(BxDataContext dataContext);
    void InitWithViewFactory(BxViewFactory viewFactory);
}
