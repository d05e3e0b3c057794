package com.oracle.glcm.patch.auto.db.product;

/**
 * Numeric message identifiers. Each constant's value equals the digits in its name, so a name
 * change that keeps the number keeps the identifier, and a value edit changes which message is
 * meant. Descriptions, where present, list the positional arguments {0}, {1}, {2} in the order a
 * message expects them.
 */
public interface DBMessageID {

	/**
	 * These are compile-time constants, so Java inlines their values into every class that uses
	 * them. Changing a value takes effect only after every such class is recompiled. The 72001 to
	 * 72088 block is contiguous, so a new identifier should take the next free number to keep
	 * values unique.
	 */
	public static final int ID_72001 = 72001;
	public static final int ID_72002 = 72002;
	public static final int ID_72003 = 72003;
	public static final int ID_72004 = 72004;
	public static final int ID_72005 = 72005;
	public static final int ID_72006 = 72006;
	public static final int ID_72007 = 72007;
	public static final int ID_72008 = 72008;
	public static final int ID_72009 = 72009;
	public static final int ID_72010 = 72010;
	public static final int ID_72011 = 72011;
	public static final int ID_72012 = 72012;
	public static final int ID_72013 = 72013;
	public static final int ID_72014 = 72014;
	public static final int ID_72015 = 72015;
	public static final int ID_72016 = 72016;
	public static final int ID_72017 = 72017;
	public static final int ID_72018 = 72018;
	public static final int ID_72019 = 72019;
	public static final int ID_72020 = 72020;
	public static final int ID_72021 = 72021;
	public static final int ID_72022 = 72022;
	public static final int ID_72023 = 72023;
	public static final int ID_72024 = 72024;
	public static final int ID_72025 = 72025;
	public static final int ID_72026 = 72026;
	public static final int ID_72027 = 72027;
	public static final int ID_72028 = 72028;
	public static final int ID_72029 = 72029;
	public static final int ID_72030 = 72030;
	public static final int ID_72031 = 72031;
	public static final int ID_72032 = 72032;
	public static final int ID_72033 = 72033;
	public static final int ID_72034 = 72034;
	public static final int ID_72035 = 72035;
	public static final int ID_72036 = 72036;
	public static final int ID_72037 = 72037;
	public static final int ID_72038 = 72038;
	public static final int ID_72039 = 72039;
	public static final int ID_72040 = 72040;
	public static final int ID_72041 = 72041;
	public static final int ID_72042 = 72042;
	public static final int ID_72043 = 72043;
	public static final int ID_72044 = 72044;
	public static final int ID_72045 = 72045;
	public static final int ID_72046 = 72046;
	public static final int ID_72047 = 72047;
	public static final int ID_72048 = 72048;
	public static final int ID_72049 = 72049;
	public static final int ID_72050 = 72050;
	public static final int ID_72051 = 72051;
	public static final int ID_72052 = 72052;
	public static final int ID_72053 = 72053;
	public static final int ID_72054 = 72054;
	public static final int ID_72055 = 72055;
	public static final int ID_72056 = 72056;
	public static final int ID_72057 = 72057;
	public static final int ID_72058 = 72058;
	public static final int ID_72059 = 72059;
	/**
	 * From 72061 on, each identifier carries a description of its message text and placeholders.
	 * The last entry uses a number outside the 72000 block, so uniqueness cannot be checked by
	 * counting through the range alone.
	 */
	public static final int ID_72060 = 72060;
	/**
	 * Identifier for Invalid dba provided  {0} dba group name is not a valid dba group name.
	 */
	public static final int ID_72061 = 72061;
	/**
	 * Identifier for Invalid opers group provided {0} group name is not a valid oper group name
	 */
	public static final int ID_72062 = 72062;
	/**
	 * Identifier for Invalid asm admin group provided {0} group name is not a valid asm admin group name.
	 */
	public static final int ID_72063 = 72063;
	/**
	 * Identifier for asm oper group is not supplied {0} group name must be supplied.
	 */
	public static final int ID_72064 = 72064;
	/**
	 * Identifier for asm oper not supplied {0} group name must be supplied.
	 */
	public static final int ID_72065 = 72065;
	/**
	 * Identifier for Cant read oracle central invs, root location {0} could not read oracle central invs root
	 */
	public static final int ID_72066 = 72066;
	/**
	 * Identifier for  Cant read oracle central invs {0} could not read oracle central invs file {0}
	 */
	public static final int ID_72067 = 72067;
	/**
	 * Identifier for Cant read oracle tools path root {0} could not read oracle tools root path
	 */
	public static final int ID_72068 = 72068;
	/**
	 * Identifier for Cant read oracle tools path {0} could not read tools file {0}.
	 */
	public static final int ID_72069 = 72069;
	/**
	 * Identifier for Found home under tools root it should be invalid, root home under tools location {0} 
	 * this home has the root user in defhomeowner and it is located under tools root so its invalid target.
	 */
	public static final int ID_72070 = 72070;
	/**
	 * Identifier for unable give home owner to a invalid targte, unable to give home owner group and user to invalid target
	 * changed home owner to user {1} and {2} to invalid target {0}.
	 */
	public static final int ID_72071 = 72071;
	/**
	 * Identifier for Invalid target set {0} is not a valid oracle home
	 */
	public static final int ID_72072 = 72072;
	/**
	 * Identifier for User exec failed, this should be valid {0} failed to exec a command {1}
	 */
	public static final int ID_72073 = 72073;
	/**
	 * Identifier for Opg command plannerror command : {0} return code {1} stderr {2} exception {3}
	 */
	public static final int ID_72074 = 72074;
	/**
	 * Identifier for Ignorelist absolute path, {0} is not an absolute ignore list path 
	 */
	public static final int ID_72075 = 72075;
	/**
	 * Identifier for Ignore list file not found, ignore list file {0} does not exists
	 */
	public static final int ID_72076 = 72076;
	/**
	 * Identifier for Ignore list wrong file type, {0} is no an acceptable ignore list file type
	 */
	public static final int ID_72077 = 72077;
	/**
	 * Identifier for grid home cannot remote perform, opera tions to grid home {0} cannot be remote performed
	 */
	public static final int ID_72078 = 72078;
	/**
	 * Identifier for analyzer, home list for analysis {0} is not a target
	 */
	public static final int ID_72079 = 72079;
	/**
	 * Identifier for Custom db discover, could not load {0} database discovery plugin
	 */
	public static final int ID_72080 = 72080;
	/**
	 * Identifier for DB discover s in failed to load {0}
	 */
	public static final int ID_72081 = 72081;
	/**
	 * Identifier for Could not get plugin sid, plugin {0} is not defining sid
	 */
	public static final int ID_72082 = 72082;
	/**
	 * Identifier for Symbolic link {0} is a symbolic link, symbolic links are not supported
	 */
	public static final int ID_72083 = 72083;
	/**
	 * Identifier for Could not get db version, could not get db version for database {0} in home {1}
	 */
	public static final int ID_72084 = 72084;
	/**
	 * Identifier for Could not perform create database, cannot perform create of database named {0} in home {1}
	 */
	public static final int ID_72085 = 72085;
	/**
	 * Identifier for Could not perform drop database, cannot perform drop of database named {0} in home {1}
	 */
	public static final int ID_72086 = 72086;
	/**
	 * Identifier for db lock db drop in progress, database {0} in home {1} is being dropped so its locked
	 */
	public static final int ID_72087 = 72087;
	/**
	 * Identifier for Could not detect quarantine, could not detect any quarantine path
	 */
	public static final int ID_72088 = 72088;
	/**
	 * Identifier for opatch not in use, Opatch is not in use
	 */
	public static final int ID_68031 = 68031;
}
