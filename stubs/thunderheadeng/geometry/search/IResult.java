// Stand-in for the outside library thunderheadeng.geometry.search: visitor for query hits.
package thunderheadeng.geometry.search;

/** Receives the objects a query found. */
@FunctionalInterface
public interface IResult<T> {
	void mark(T obj, Containment c);
}
