/*
 * Defines an unchecked exception for patch-plan failures, together with three nested subclasses
 * that narrow the failure kind. Because it extends RuntimeException, callers need no throws
 * clauses to let it propagate. The unsupported-patch and unsupported-config variants are
 * package-private, so only code in this package can name them. The invalid-config variant is
 * public.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk;

/**
 * Base PatchPlan Exception
 */
public class PatchPlanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PatchPlanException(Throwable cause) {
        super(cause);
    }

    public PatchPlanException(String message, Throwable cause) {
        super(message, cause);
    }

    public PatchPlanException(String message) {
        super(message);
    }

    /**
     * The no-argument form leaves both message and cause null.
     */
    public PatchPlanException() {
    }

    /**
     * Offers only a message constructor, so it cannot wrap a cause.
     */
    static class UnSupportedPatchException extends PatchPlanException {

        private static final long serialVersionUID = 1L;

        public UnSupportedPatchException(String mesg) {
            super(mesg);
        }
    }

    /**
     * Mirrors the base class's cause, message-plus-cause and message constructors.
     */
    static class UnSupportedConfigException extends PatchPlanException {

        private static final long serialVersionUID = 1L;

        public UnSupportedConfigException(Throwable cause) {
            super(cause);
        }

        public UnSupportedConfigException(String message, Throwable cause) {
            super(message, cause);
        }

        public UnSupportedConfigException(String message) {
            super(message);
        }
    }

    /**
     * InvalidConfigException exception must be thrown if PatchPlan is unable to
     * use the automation data provided in the automation xmls due to the xml
     * errors.
     */
    public static class InvalidConfigException extends PatchPlanException {

        private static final long serialVersionUID = 1L;

        public InvalidConfigException(Throwable cause) {
            super(cause);
        }

        public InvalidConfigException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidConfigException(String message) {
            super(message);
        }
    }
}
