/*
 * Helpers over the target model: one reads a named attribute from a model object's attribute map,
 * the other turns a bare type name into a target class by trying a fixed list of model packages in
 * order.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemModelUtils {
    static Logger logger = Logger.getLogger(SystemModelUtils.class.getName());

    /**
     * Reads an attribute of a target model object.
     *
     * @return the value
     */
    public static Object getTargetProperty(BaseClass b, String propName) {
        // Logs at INFO on every lookup; a missing attribute yields null rather than an error.
        logger.log(Level.INFO, "Base Class: " + b.getClass() + " PropertyName: " + propName + " Value: " + (b.getAttributes().get(propName)));
        return b.getAttributes().get(propName);
    }

    public static Class<? extends AbstractBaseTarget> getClassForType(String type) {
        // The first package that contains a class with this name wins, so type Host resolves to
        // dbmodel.common.Host.
        String[] packages = {"dbmodel.common", "dbmodel.sample", "dbmodel.db_crs",
            "dbmodel.idm", "dbmodel.exadata", "dbmodel.exalogic", "dbmodel.exalytics",
            "dbmodel.siebel"};

        for (String pack : packages) {
            try {
                Class<? extends AbstractBaseTarget> c = AbstractBaseTarget.class;
                // asSubclass throws ClassCastException when the found class does not extend
                // AbstractBaseTarget, which ends the search instead of trying the next package.
                return Class.forName(pack + "." + type).asSubclass(AbstractBaseTarget.class); 
            } catch (ClassNotFoundException e) {
            	//continue
            }
        }

        // Reached only when none of the packages holds the class.
        throw new PatchPlanInternalException("Could not find target model class of type " + type);
    }
}
