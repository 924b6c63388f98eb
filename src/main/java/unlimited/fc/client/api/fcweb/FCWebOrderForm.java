package unlimited.fc.client.api.fcweb;

import java.util.List;

/**
 * A form a web site offers: a job form, whose fields are filled in to create a job, or a file area
 * (no fields).
 */
public interface FCWebOrderForm {

    enum OrderFormType { JOB, FileArea }

    /**
     * The name createJob sends back to the server to pick this form.
     */
    String getOrderFormName();

    String getDisplayName();

    OrderFormType getOrderFormType();

    /** The form's fields ({@link FCWebField}s); empty for a file area. */
    List getFieldList();
}
