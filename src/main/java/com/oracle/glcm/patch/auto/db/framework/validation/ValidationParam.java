package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parameter bag keyed by int. Setting an existing key overwrites it. get returns null both for
 * absent keys and for stored nulls.
 */
public final class ValidationParam implements Cloneable{
	private final Map<Integer,Object> params;

	public ValidationParam() {
		params = new HashMap<Integer,Object>();
	}

	public void set(int key, Object value) {
		params.put(key, value);
	}

	public Object get(int key) {
		return params.get(key);
	}


	/***
	 * 
	 * <p>When cloning {@code this} instance, the parameter values are not cloned; 
	 * only the entries of the map are copied.
	 * </p>
	 * 
	 * @return the shallow copy of {@code this} instance
	 * */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// A fresh instance is built because params is final. super.clone() would share the same
		// map between copies.
		final ValidationParam clonedValidationParam = new ValidationParam();
		final Set<Map.Entry<Integer, Object>> entrySet = params.entrySet();
		for(final Map.Entry<Integer, Object> entry : entrySet){
			clonedValidationParam.set(entry.getKey(), entry.getValue());
		}
		return clonedValidationParam;
	}
}
