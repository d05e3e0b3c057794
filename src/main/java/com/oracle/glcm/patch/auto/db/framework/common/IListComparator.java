/*
 * Contract for putting a list into a sequence; the result comes back as a list and the method may
 * throw OPatchAutoException.
 */
package com.oracle.glcm.patch.auto.db.framework.common;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.util.List;

public interface IListComparator<T> {
    public List<T> sequence(List<T> list) throws OPatchAutoException;
}
