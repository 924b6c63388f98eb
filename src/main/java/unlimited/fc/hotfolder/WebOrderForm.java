/*
 * Holds one form's name, display name, type and field list in final fields, each returned as
 * given. FCWebClient builds one per job, using the form name twice.
 */
package unlimited.fc.hotfolder;

import java.util.List;

import unlimited.fc.client.api.fcweb.FCWebOrderForm;

/**
 * A job form or file area as a web server lists it.
 */
public class WebOrderForm implements FCWebOrderForm {

    private final String orderFormName;
    private final String displayName;
    private final OrderFormType orderFormType;
    private final List fieldList;

    public WebOrderForm(String orderFormName, String displayName, OrderFormType orderFormType, List fieldList) {
        this.orderFormName = orderFormName;
        this.displayName = displayName;
        this.orderFormType = orderFormType;
        // The list is stored, not copied, so later changes by the caller show through
        // getFieldList.
        this.fieldList = fieldList;
    }

    public String getOrderFormName() {
        return orderFormName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public OrderFormType getOrderFormType() {
        return orderFormType;
    }

    public List getFieldList() {
        return fieldList;
    }
}
