/*
 * Holds one signal's settings as final, package-visible fields that a constructor sets once and
 * nothing changes afterwards. The two constructors take the same values except choices, so callers
 * use the second only when they have a list of choices to attach.
 */
package com.peldavik.alerting;

import com.peldavik.alerts2.AlertType;
import com.peldavik.alerting.rules.AlertSeverity;

import java.util.List;

class SignalDefinition {
    final boolean enabled;
    final AlertSeverity source;
    final String summary;
    final String description;
    final String labelName;
    final String query;
    final AlertType level;
    final List choices;
    final String message;
    final String tags[];

    SignalDefinition(boolean enabled,
                     AlertSeverity source,
                     String summary,
                     String description,
                     String labelName,
                     String query,
                     AlertType level,
                     String message,
                     String... tags) {
        this.enabled = enabled;
        this.source = source;
        this.summary = summary;
        this.description = description;
        this.labelName = labelName;
        this.query = query;
        this.level = level;
        // Without a choices argument the field is null, so readers must treat null as "no choices"
        // rather than expect an empty list.
        this.choices = null;
        this.message = message;
        // The varargs array is kept by reference; calling with no tags yields an empty array, not
        // null.
        this.tags = tags;
    }

    SignalDefinition(boolean enabled,
                     AlertSeverity source,
                     String summary,
                     String description,
                     String labelName,
                     String query,
                     AlertType level,
                     List choices,
                     String message,
                     String... tags) {
        this.enabled = enabled;
        this.source = source;
        this.summary = summary;
        this.description = description;
        this.labelName = labelName;
        this.query = query;
        this.level = level;
        // The assertion only runs with assertions enabled; otherwise a null or empty list is
        // stored as given.
        assert choices != null && !choices.isEmpty();
        this.choices = choices;
        this.message = message;
        this.tags = tags;
    }
}
