// Stand-in for the outside library thunderheadeng.geometry.search: a region query.
package thunderheadeng.geometry.search;

/** Region query: tells how an object relates to the region. */
@FunctionalInterface
public interface ITest<T> {
	Containment test(T obj);
}
