/*
 * Stand-in for the AwesomeValidation library (com.basgeekball), which no registry here serves:
 * the members that the screens call. Each rule ties a field to a pattern that its whole text must
 * match; validate() sets the rule's error string on every field that fails.
 */
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private final List<EditText> fields = new ArrayList<>();
    private final List<Pattern> patterns = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgId) {
        addValidation(activity, viewId, Pattern.compile(regex), errMsgId);
    }

    public void addValidation(Activity activity, int viewId, Pattern pattern, int errMsgId) {
        fields.add((EditText) activity.findViewById(viewId));
        patterns.add(pattern);
        errors.add(activity.getString(errMsgId));
    }

    public boolean validate() {
        boolean valid = true;
        for (int i = 0; i < fields.size(); i++) {
            EditText field = fields.get(i);
            if (patterns.get(i).matcher(field.getText()).matches()) {
                field.setError(null);
            } else {
                field.setError(errors.get(i));
                valid = false;
            }
        }
        return valid;
    }
}
