/*
 * Reports whether a collection is null or holds no elements.
 */
package ci.gouv.dgbf.extension.core;

import java.util.Collection;

public class CollectionHelper {
	public boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
