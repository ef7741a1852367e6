package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of a request to create a topic view: the view, or the errors that prevented its
 * creation.
 */
@Immutable
public final class CreateTopicViewResult {

    /**
     * The view is null when creation failed. Errors must be non-null, as isSuccess, equals and
     * hashCode dereference them.
     */
    private final TopicView theView;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param view the created view, or null if there are errors
     * @param errors the errors, empty on success
     */
    public CreateTopicViewResult(TopicView view, List<ErrorReport> errors) {
        theView = view;
        theErrors = errors;
    }

    /**
     * @return {@code true} if the topic view was created
     */
    public boolean isSuccess() {
        // Success depends only on the error list. An empty list counts as success even if the view
        // is null.
        return theErrors.isEmpty();
    }

    /**
     * @return the created view, or null if there are errors
     */
    public TopicView getView() {
        return theView;
    }

    /**
     * @return a list of error reports
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + theErrors.hashCode();
        // Objects.hashCode gives 0 for a null view, so failed results hash on their errors alone.
        result = prime * result + Objects.hashCode(theView);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final CreateTopicViewResult other = (CreateTopicViewResult) obj;
        return theErrors.equals(other.theErrors)
            && Objects.equals(theView, other.theView);
    }

    @Override
    public String toString() {
        return "CreateTopicViewResult [" + theView + ", Errors=" + theErrors + "]";
    }
}
