package inferno.vis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

/**
 * The display filters of the debug view, keyed by a marker class (a renderer's nested filter
 * class). A filter registered under a key hides that renderer or feature: its predicate tells
 * what stays visible, so {@link #FILTER_ALL} hides everything. The view registers only such
 * hide-all filters, so a key counts as filtered out once any filter is registered under it.
 */
public class DisplayFilter {

    /** Keeps nothing visible. */
    public static final Predicate FILTER_ALL = Predicates.alwaysFalse();

    private final Map<Class, Predicate> d_filters = new HashMap<>();

    public synchronized void registerFilter(Class key, Predicate filter) {
        d_filters.put(key, filter);
    }

    public synchronized void removeFilter(Class key) {
        d_filters.remove(key);
    }

    /** True when a filter hides everything of the feature {@code key}. */
    public synchronized boolean isFilteringAllOf(Class key) {
        return d_filters.containsKey(key);
    }
}
