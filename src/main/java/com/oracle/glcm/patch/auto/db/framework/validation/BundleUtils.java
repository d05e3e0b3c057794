/*
 * Builds text for validation messages: looks up bundle strings and lists offending targets, or
 * targets with their failed getters, as tab-indented lines.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

import com.oracle.cie.common.util.ResourceBundleManager;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

public class BundleUtils {

	/**
	 * A null lookup result returns null. Without params the raw text is returned as it is, so
	 * MessageFormat placeholders and quoting take effect only when params are given.
	 */
	public static String getMessage(Class clazz, String resName, Object... params) throws MissingResourceException {
		String message = ResourceBundleManager.getString("opatchauto", resName);
		if (message == null) { return null; }
		if ( (params == null) || (params.length == 0) ) { return message;}
		return MessageFormat.format(message, params);
	}

	public static String makeStringOutOfList(final List<BaseClass> listOfOffendingObjects) {
		String list = "\n";
		for (final BaseClass object : listOfOffendingObjects) {
			AbstractBaseTarget abt = (AbstractBaseTarget)object;
			list += "\t" + abt.getName() + "\n";
		}
		return list;
	}

	/**
	 * For each target, writes a blank line and then ClassName{name}: after a tab. Each failed
	 * method follows on a deeper line with any leading get removed, so getStatus shows as Status.
	 */
	public static String makeStringForFailedResultMap(final Map<AbstractBaseTarget,List<Method>> failedResultMap) {
		String mapMessage = "\n";
		for (final AbstractBaseTarget abt : failedResultMap.keySet()) {
			mapMessage += "\n\t" + abt.getClass().getSimpleName() + "{" + abt.getName() + "}:";
			final List<Method> failedMethodList = failedResultMap.get(abt);
			for (final Method meth : failedMethodList) {
				String name = meth.getName();
				name = name.startsWith("get") ? name.substring(3) : name;
				mapMessage += "\n\t\t" + name;
			}
		}
		return mapMessage;
	}
}
