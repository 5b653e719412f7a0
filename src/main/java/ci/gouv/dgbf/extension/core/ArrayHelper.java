/*
 * Reports whether an array is null or has no elements.
 */
package ci.gouv.dgbf.extension.core;

public class ArrayHelper {
	public <T> boolean isEmpty(Class<T> klass, T[] array) {
		return array == null || array.length == 0;
	}
}
