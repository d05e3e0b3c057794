/*
 * Represents the home-level "standby" product type from ShardDBProductTypes. A home supports it
 * when any product type in its set reports "standby"; no instance is ever supported. Equals,
 * hashCode and toString depend only on the constant type string and support type.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.product.SupportType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.io.Serializable;
import java.util.Set;

/**
 * This class represents a SQL Sharding Standby Shard DB 
 */
public class StandbyProductType implements ProductType, Serializable {
	private static final long serialVersionUID = 1L;

	public StandbyProductType() {
	}

	@Override
	public String getType() {
		return ShardDBProductTypes.PRODUCT_TYPE_STANDBY.getValue();
	}

	@Override
	public SupportType getSupportType() {
		return SupportType.home;
	}

	@Override
	public boolean isSupportedHome(Home home) throws OPatchAutoException {
		boolean isSupported = false;
		// Comparison is by type string, so a matching type of another class also counts; an empty
		// set returns false.
		Set<ProductType> productTypesList = home.getProductTypes();
		for (ProductType type : productTypesList) {
			if (this.getType().equals(type.getType())) {
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}

	@Override
	public boolean isSupportedInstance(Instance instance) throws OPatchAutoException {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof StandbyProductType)) {
			return false;
		}

		StandbyProductType that = (StandbyProductType) o;

		// Both values are fixed for this class, so any two instances are equal.
		if (SupportType.home != that.getSupportType()) {
			return false;
		}

		if (!getType().equals(that.getType())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Built from the values that equals compares, so equal objects hash alike.
		int result = getType().hashCode();
		result = 31 * result + getSupportType().hashCode();
		return result;
	}

	@Override
	public String toString() {
		return getType() + " [" + getSupportType() + "]";
	}

}
