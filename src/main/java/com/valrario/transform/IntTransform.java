/*
 * Maps one int to another; callers supply the mapping.
 */
package com.valrario.transform;

public interface IntTransform
{
	public int apply(int i);
}
