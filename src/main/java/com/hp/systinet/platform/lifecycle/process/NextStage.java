package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * NextStage is class that represents one possible next stage from some
 * other stage in process. Instance of this class has category of that stage and
 * information how right to that stage is regulated. {@link StageTransition}
 * 
 * The same category with the same transition can be in the Set only one time,
 * this is kept by equals / hashcode methods of this object.
 * 
 */
public class NextStage {
    /**
     * Distinguishes between approval, automatic promotion and anytime transition.
     */
    public enum StageTransition {
        ANYTIME, APPROVAL, AUTOMATIC;

        /**
         * Built once when the enum class loads, with one entry for every constant, so the lookup
         * below never misses.
         */
        private static final Map<StageTransition, L10nLifecycle> map;
        static {
            map = createDescriptionMap();
        }

        public String getDescription() {
            // The description is localized through L10nLifecycle on each call.
            return map.get(this).getString();
        }

        /**
         * Creates immutable map with localized stage transition types descriptions.
         * @return Description map.
         */
        private static Map<StageTransition, L10nLifecycle> createDescriptionMap() {
            Map<StageTransition, L10nLifecycle> result = new HashMap<StageTransition, L10nLifecycle>();

            result.put(ANYTIME, new L10nLifecycle("transition_anytime"));
            result.put(APPROVAL, new L10nLifecycle("transition_approval"));
            result.put(AUTOMATIC, new L10nLifecycle("transition_automatic"));

            // Wrapped so the shared static map cannot be changed after initialization.
            return Collections.unmodifiableMap(result);
        }
    }

    private Category category;

    private StageTransition transition;

    public NextStage() {
    }

    public NextStage(Category category, StageTransition transition) {
        this.category = category;
        this.transition = transition;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public StageTransition getTransition() {
        return transition;
    }

    public void setTransition(StageTransition transition) {
        this.transition = transition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses getClass, not instanceof, so a subclass instance never equals a plain NextStage.
        if (o == null || getClass() != o.getClass())
            return false;

        NextStage nextStage = (NextStage) o;

        // Both category and transition must match. One category with APPROVAL and with ANYTIME
        // counts as two distinct entries in a set.
        if (category != null ? !category.equals(nextStage.category)
                : nextStage.category != null)
            return false;
        if (transition != nextStage.transition)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0. For example, category hash 5 and transition hash 2 give 31 * 5 +
        // 2 = 157.
        int result = category != null ? category.hashCode() : 0;
        result = 31 * result + (transition != null ? transition.hashCode() : 0);
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy, so the category object is shared with the original.
        return new NextStage(category, transition);
    }
    
}
