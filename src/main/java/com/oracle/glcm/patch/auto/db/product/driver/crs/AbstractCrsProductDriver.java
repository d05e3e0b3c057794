/*
 * Discovers a Grid installation and turns it into model objects: detectCrsHome finds the Grid home
 * in the local inventory, fetchNodeNames gets the node names, and the make methods build Host,
 * OracleHome and HAS objects and add each to ti.getEntities(). crsHome, node_names and localInfo
 * are filled once and then reused; hosts, homes and gihomes grow as objects are made;
 * isStackRunning sets crsType. Call order matters: node creation must fill hosts before
 * addHostToLocalInfo, makeCrsHomes and makeCrsDaemons read it. makeCrsHomes needs the local host
 * that addHostToLocalInfo sets, and makeCrsDaemons needs crsCluster from makeClusterObj.
 */
package com.oracle.glcm.patch.auto.db.product.driver.crs;

import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;
import oracle.ops.mgmt.cluster.Cluster;

public abstract class AbstractCrsProductDriver extends ProductDriver {
    private Logger logger = Logger.getLogger(AbstractCrsProductDriver.class.getName());
    private static final String NODE_ROLE_CLASS = "oracle.cluster.common.NodeRole";
    private static final String GET_ROLE_STR_METHOD = "getRoleStr";
    private static final String GET_NODE_CONFIG_ROLE_METHOD = "getNodeConfigRole";
    /**
     * Holds isShared results keyed by File, so paths that File treats as equal share one entry.
     * Only results from the full shared-path check are stored.
     */
    protected Map<File, Boolean> sharedCheckCached = new HashMap<File, Boolean>();

    /**
     * Read only by fetchNodeNames, which calls startsWith on it when the cluster node query fails,
     * so it must be set before that fallback runs.
     */
    protected String haVersion = null;


    /**
     * Set by isStackRunning: CRS for a configured cluster, SIHA for a configured single-node HA
     * stack, and SOFTWARE_ONLY when only software-only Grid homes exist.
     */
    public enum CrsType {
        NONE, CRS, SIHA, SOFTWARE_ONLY
    }


    protected CRSCluster crsCluster = null;
    protected HAS siha = null;
    /**
     * Grid home per host, filled by makeCrsHomes and read by makeCrsDaemons; a host without an
     * entry gets no HAS attached to the cluster.
     */
    protected Map<Host, OracleHome> gihomes = new HashMap<Host, OracleHome>();
    protected List<OracleHome> homes = new ArrayList<OracleHome>();
    /**
     * Every Host made by makeNodes or makeNodesForSIHA; findHostByName, makeCrsHomes and
     * makeCrsDaemons all iterate this list.
     */
    protected ArrayList<Host> hosts = new ArrayList<Host>();

    /**
     * Uses name as both name and cluster name, and gives the cluster empty database and HAS lists
     * so later steps such as makeCrsDaemons can add to them. It is then added to ti's entities and
     * set as ti's top.
     */
    protected CRSCluster makeClusterObj(String name) {
        CRSCluster crsCluster = new CRSCluster();
        crsCluster.setName(name);

        crsCluster.setClusterName(name);
        defaultValues(crsCluster);
        // TODO: this only sets name as cluster_name. is this sufficient?


        // we need to add additional MetaData to be filled by native api calls
        crsCluster.setDbRAC(new ArrayList<>());
        crsCluster.setDbSI(new ArrayList<>());
        crsCluster.setHAS(new ArrayList<HAS>());

        ti.getEntities().add(crsCluster);
        ti.setTop(crsCluster);
        return crsCluster;
    }

    /**
     * Matches case-insensitively on getHostName, which holds the name without a domain, so "RAC1"
     * finds a host whose host name is "rac1". Throws InvalidConfiguration rather than returning
     * null when no host matches.
     */
    protected Host findHostByName(String name) {

        for (Host host : hosts) {
            if (host.getHostName().equalsIgnoreCase(name)) {
                return host;
            }
        }
        throw new ProductDriverException("Unknown host name in config:" + name,
                ProductDriverException.Type.InvalidConfiguration);
    }


    /**
     * Once set, fetchNodeNames returns this array without querying again, and addHostToLocalInfo
     * falls back to its first entry.
     */
    private String[] node_names = null;

    /**
     * Tries the cluster API first. If that throws, a 12.2 stack falls back to just the local
     * host's short name, and any other version reads the node list from the OUI inventory of
     * crsHome. A failure in either fallback is wrapped as ProductApiException.
     */
    protected String[] fetchNodeNames() {
        if (node_names != null) {
            return node_names;
        }

        try {
            node_names = Cluster.getNodes();
        } catch (Exception e) {

            if (haVersion.startsWith("12.2")) {
                // get the local node name
                try {
                    String nodeName = InetAddress.getLocalHost().getHostName();
                    if (nodeName == null) {
                        throw new UnknownHostException("Unknown host");
                    }
                    // remove .domainname
                    if (nodeName.indexOf(".") != -1) {
                        nodeName = nodeName.substring(0, nodeName.indexOf("."));
                    }
                    node_names = new String[]{nodeName};
                } catch (UnknownHostException e1) {
                    throw new ProductDriverException(e1, ProductDriverException.Type.ProductApiException);
                }

            } else {
                try {
                    // Passes crsHome to the inventory lookup, so detectCrsHome must already have
                    // set it; this overload also strips domain suffixes.
                    node_names = fetchNodeNames(crsHome);
                } catch (Exception e1) {
                    throw new ProductDriverException(e1, ProductDriverException.Type.ProductApiException);
                }
            }

        }
        return node_names;
    }

    /**
     * Reads the node names recorded for the given home through OUIDriver and cuts them to short
     * names. Throws UnableToCollectKnownInformation when none are returned. Unlike the no-argument
     * form, it caches nothing.
     */
    protected String[] fetchNodeNames(String homePath) {
        String[] nodes = new String[0];
        nodes = OUIDriver.fetchNodeNames(homePath);
        if (nodes.length < 1)
            throw new ProductDriverException("Failed to detect any node info by OUI",
                    ProductDriverException.Type.UnableToCollectKnownInformation);
        return cutDomainName(nodes);
    }

    private String[] cutDomainName(String[] nodes) {
        String[] cutNodes = new String[nodes.length];

        for (int i = 0; i < nodes.length; i++) {
            cutNodes[i] = extractHostName(nodes[i]);
        }

        return cutNodes;
    }

    /**
     * Keeps the text before the first dot, e.g. "rac1.dom.net" becomes "rac1"; a name without a
     * dot is returned as is.
     */
    protected String extractHostName(String nodeName) {
        String hostName = nodeName;
        if (nodeName.indexOf(".") != -1) {
            hostName = nodeName.substring(0, nodeName.indexOf("."));
        }
        return hostName;
    }

    /**
     * Returns the version of the first top-level OUI component of the local home whose path equals
     * crsHome, or an empty string if no local home matches. Needs localInfo already loaded.
     */
    protected String getCrsVersion() {
        String ver = "";
        for (OracleHome oh : localInfo.getOracleHomes()) {
            if (new File(oh.getPath()).equals(new File(crsHome))) {
                ver = oh.getTopLevelOUI().get(0).getVersion();
                break;
            }
        }
        return ver;
    }


    /**
     * Makes a Host for each node name but points the single siha object at each one in turn. With
     * several names, siha ends up named after the last host, while every host is still added to
     * hosts and the entities. siha must be set beforehand.
     */
    protected void makeNodesForSIHA() {
        logger.entering(this.getClass().getName(), "makeNodesForSIHA");
        for (String name : fetchNodeNames()) {
            Host host = makeHostByNodeName(name);
            siha.setHost(host);
            siha.setName("has_" + host.getName());
            siha.setDisplayName("has_" + host.getName());
            hosts.add(host);
            ti.getEntities().add(host);
        }
        logger.exiting(this.getClass().getName(), "makeNodesForSIHA");
    }

    /**
     * Replaces the cluster's node list before filling it, so the cluster holds exactly the fetched
     * nodes. Without a cluster object, the hosts are still recorded in hosts and the entities.
     */
    protected void makeNodes() {
        logger.entering(this.getClass().getName(), "makeNodes");
        if (crsCluster != null)
            crsCluster.setNodes(new ArrayList<Host>());
        for (String name : fetchNodeNames()) {
            Host host = makeHostByNodeName(name);
            if (crsCluster != null)
                crsCluster.getNodes().add(host);
            hosts.add(host);
            ti.getEntities().add(host);

        }
        logger.exiting(this.getClass().getName(), "makeNodes");

    }

    /**
     * Splits at the first dot: "rac1.dom.net" gives host name "rac1" and domain "dom.net", while
     * "rac1" gets a null domain. Name and node name keep the full string.
     */
    private Host makeHostByNodeName(String name) {
        Host host = new Host();
        host.setName(name);
        defaultValues(host);
        host.setNodeName(name);
        if (host.getNodeName().indexOf(".") != -1) {
            host.setDomainName(host.getNodeName().substring(host.getNodeName().indexOf(".") + 1));
            host.setHostName(host.getNodeName().substring(0, host.getNodeName().indexOf(".")));
        } else {
            host.setHostName(name);
            host.setDomainName(null);
        }
        return host;
    }



    private static Map<String, String> topLevelComponentsMap = null;

    /**
     * Built on the first call and shared by all instances; it maps a top-level OUI component name
     * to a home type. The live static map is returned, so a change by any caller affects every
     * later lookup.
     */
    public static Map<String, String> getTopLevelComponentsMap() {
        if (topLevelComponentsMap == null) {
            topLevelComponentsMap = new HashMap<String, String>();
            topLevelComponentsMap.put("oracle.crs", "crs");
            topLevelComponentsMap.put("oracle.siha", "siha");
            topLevelComponentsMap.put("oracle.server", "rac");
        }
        return topLevelComponentsMap;
    }

    /**
     * Keeps a home type already set on the home. Otherwise the type comes from the last top-level
     * component found in the map, and "crs" becomes "siha" when crsType is SIHA. For example, a
     * home with oracle.crs gives "crs" on a cluster and "siha" on a single-node stack, and a home
     * with no known component gets an empty string.
     */
    protected String getHomeType(OracleHome oh) {
        String ouiComponentType = "";
        String homeType = oh.getHomeType();
        if (homeType == null || homeType.trim().equalsIgnoreCase("")) {
            Map<String, String> topLevelComponents = getTopLevelComponentsMap();

            for (OUIComponent o : oh.getTopLevelOUI()) {
                if (topLevelComponents.containsKey(o.getName())) {
                    ouiComponentType = topLevelComponents.get(o.getName());
                }
            }
            logger.info("ouiComponentType:  " + ouiComponentType);
            homeType = ouiComponentType;
            if (ouiComponentType.equals("crs") && crsType == CrsType.SIHA) {
                homeType = "siha";
            }
        }
        logger.info("homeType:  " + homeType);

        return homeType;
    }

    private static Map<String, String> descriptionMap = null;

    /**
     * Maps a home type to its description; a type with no entry, such as the empty string from
     * getHomeType, gives a null description in setHomeIds.
     */
    public static Map<String, String> getDescriptionMap() {
        if (descriptionMap == null) {
            descriptionMap = new HashMap<String, String>();
            descriptionMap.put("crs", "Grid Infrastructure Home");
            descriptionMap.put("rac", "Database Home");
            descriptionMap.put("sidb", "Database Home");
            descriptionMap.put("siha", "SIHA Home");
        }

        return descriptionMap;
    }

    /**
     * For each collected home, adds its top-level components as entities and stores its home type
     * and description. Because getHomeType checks crsType, SIHA homes are typed correctly only
     * after isStackRunning has set that field.
     */
    protected void setHomeIds() {
        // TODO: fix the names so that they aren't so generic
        for (OracleHome oh : homes) {
            for (OUIComponent o : oh.getTopLevelOUI()) {
                ti.getEntities().add(o);
            }
            oh.setHomeType(getHomeType(oh));
            oh.setDescription(getDescriptionMap().get(oh.getHomeType()));
            logger.fine("Hometype of:" + oh.getId() + " set to " + oh.getHomeType());
        }
    }

    /**
     * Builds the home entry for one host from localInfo, failing if the path is unknown locally or
     * has no base location. A non-shared home becomes a copy owned by this host alone, so each
     * host gets its own object. A shared home is one object whose host list grows with each call,
     * and it is added to homes only once.
     */
    protected OracleHome makeHome(String path, Host host) {
        getLocalInfo(); // sets up localInfo
        OracleHome localHome = localInfo.getHome(path);
        if (localHome == null) {
            StringBuffer sb = new StringBuffer(
                    "Error: Crs Driver could not collect information about the Oracle home: {0} on {1}" + "\n" //NLSCHECKED
                            + "One reason could be that the current user does not have enough privileges to read the product information from this Oracle home." + "\n"
                            + "To workaround this issue, try running command as a user with read privileges on this Oracle home or as root user." + "\n");
            throw new ProductDriverException(MessageFormat.format(sb.toString(), path, host.getNodeName()));
        }
        if (localHome.getOracleBaseLocation() == null) {
            logger.log(Level.SEVERE, "OracleBase is null for OracleHome at " + path);
            StringBuffer sb = new StringBuffer("Error: Crs Driver could not collect the Oracle Base information about the Oracle Home: {0} on {1}" + "\n"); //NLSCHECKED
            throw new ProductDriverException(MessageFormat.format(sb.toString(), new Object[]{path, host.getNodeName()}));
        }


        // isShared runs only when the inventory does not already flag the home as shared; in the
        // shared branch the home is then marked shared either way.
        if (!localHome.getIsShared() && !isShared(localHome.getPath())) {
            OracleHome nonshared = copyHome(localHome);
            List<Host> h = new ArrayList<Host>();
            h.add(host);
            nonshared.setHosts(h);
            homes.add(nonshared);
            ti.getEntities().add(nonshared);
            return nonshared;
        } else { // shared home: add host to the home and return it.
            localHome.setIsShared(true);
            List<Host> h = localHome.getHosts();
            if (h == null)
                h = new ArrayList<Host>();
            h.add(host);
            localHome.setHosts(h);
            if (!homes.contains(localHome)) {
                homes.add(localHome);
                ti.getEntities().add(localHome);
            }
            return localHome;
        }
    }

    /**
     * Matches the location through OUIDriver.areLocationsSame and the node through host getName,
     * which holds the full node name. Throws InvalidConfiguration when nothing matches, which
     * findOrMakeHome treats as the signal to create the home.
     */
    protected OracleHome findHome(String nodename, String path) {

        for (OracleHome home : homes) {
            if (!OUIDriver.areLocationsSame(home.getPath(), path)) {
                continue;
            }
            for (Host host : home.getHosts()) {
                if (host.getName().equals(nodename)) {
                    return home;
                }
            }
        }
        throw new ProductDriverException("No home found at " + path + " on " + nodename,
                ProductDriverException.Type.InvalidConfiguration);


    }

    /**
     * The home is created only when findHome throws. findHostByName then needs the node in hosts,
     * or its own InvalidConfiguration propagates.
     */
    protected OracleHome findOrMakeHome(String nodename, String path) {
        try {
            return findHome(nodename, path);
        } catch (ProductDriverException e) {
            return makeHome(path, findHostByName(nodename));
        }
    }


    /**
     * Set once by detectCrsHome, then read directly by fetchNodeNames, getCrsVersion, getNodeRole
     * and getConfigProperties.
     */
    String crsHome = null;

    /**
     * Only create the detected Grid Home as the Home for each node(Host)
     * If the detected Grid Home is a softwareOnly grid home,
     * and the detected Grid Home is meant for the local node, then a home will be created for the local node
     * Other nodes will have no home created for it.
     */
    protected void makeCrsHomes() {


        crsHome = detectCrsHome();
        logger.log(Level.FINE, "CrsHome=" + crsHome);
        boolean homesSpecifiedByUser = userSpecifiedHomes.size() > 0;
        for (Host host : hosts) {
            if (homesSpecifiedByUser) {
                if (!crsSftwareInsOnly.contains(new File(crsHome)) && userSpecifiedHomes.contains(new File(crsHome))) {
                    this.gihomes.put(host, makeHome(crsHome, host));
                }
            } else {
                this.gihomes.put(host, makeHome(crsHome, host));
            }
        }

        // when homes were specified by the user, also create homes
        // for the software-only Grid Homes on the local node.
        Host host = this.localInfo.getLocalHost();

        // This host comes from addHostToLocalInfo, which must have run. Software-only homes are
        // made only for the local host, and the first one becomes its Grid home only when it had
        // none.
        if (homesSpecifiedByUser) {
            for (File insOnly : crsSftwareInsOnly) {
                OracleHome home = makeHome(insOnly.getAbsolutePath(), host);
                if (this.gihomes.get(host) == null)
                    this.gihomes.put(host, home);
            }
        }
    }

    /**
     * Calls getNodeConfigRole and getRoleStr by reflection. Returns null when a class or method is
     * absent, when the role object is not a NodeRole, when the call throws, or when the result is
     * not a String. Only IllegalAccessException is rethrown, as a ProductDriverException.
     */
    public String getNodeRole(String nodeName) {
        String nodeRole = null;
        try {
            ClusterwareInfo clusterwareInfo = new ClusterwareInfo();
            Method getNodeConfigRoleMethod = clusterwareInfo.getClass().getMethod(GET_NODE_CONFIG_ROLE_METHOD, String.class,
                    String.class);

            // Get the NodeRole object from ClusterwareInfo object
            Object nodeRoleObj = getNodeConfigRoleMethod.invoke(clusterwareInfo, this.crsHome, nodeName);

            // get return as String
            Method getRoleMethod = Class.forName(NODE_ROLE_CLASS).getMethod(GET_ROLE_STR_METHOD);
            //check if the nodeRole object is an instance of NodeRole
            if (Class.forName(NODE_ROLE_CLASS).isInstance(nodeRoleObj)) {
                Object obj = getRoleMethod.invoke(nodeRoleObj);
                if (obj instanceof String) {
                    nodeRole = (String) obj;
                }

                logger.config("the node role for host:\t" + nodeName + " is:\t" + nodeRole);
            }
        } catch (NoSuchMethodException e) {
            logger.config("Method not found" + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new ProductDriverException(e.getMessage());
        } catch (InvocationTargetException e) {

            logger.config("Could not get node role for node: " + nodeName + " with error " + e.getTargetException().getMessage());
        } catch (ClassNotFoundException e) {
            logger.config("Class not Found" + e.getMessage());
        }

        return nodeRole;
    }


    /**
     * For each database home, reads the home's node list from its inventory and makes the home
     * once per node unless it already exists. A home with no recorded nodes makes fetchNodeNames
     * throw.
     */
    protected void makeDBHomes(ArrayList<File> dbHomes) {

        for (File home : dbHomes) {
            String[] nodes = fetchNodeNames(home.getAbsolutePath());
            for (String node : nodes) {
                logger.log(Level.FINE, "Home=" + home);
                findOrMakeHome(node, home.getAbsolutePath());
            }
        }
    }

    /**
     * Loads crs/install/crsconfig_params under the Grid home. Any read error, including a missing
     * file, leaves the returned Properties empty instead of failing.
     */
    protected Properties getConfigProperties() {
        Properties prop = new Properties();

        InputStream is = null;
        try {
            is = new FileInputStream(
                    this.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params");
            prop.load(is);
        } catch (IOException e) {
            // Ignore file not found. File not found means params not found.

        } finally {

            try {
                if (is != null) {

                    is.close();
                }

            } catch (IOException e) {

            }

        }

        return prop;

    }

    /**
     * Answers from the cache when it can. Grid versions not later than 11.2.0.3.0 return false
     * without caching. Otherwise the node list comes from the cluster for the Grid home itself, or
     * from the home's own inventory, and OsysUtility.isSharedPath decides using the stack state
     * and password.
     */
    public boolean isShared(String ohPath) {

        // Cache the shared check
        if (sharedCheckCached.containsKey(new File(ohPath))) {

            return sharedCheckCached.get(new File(ohPath));
        }

        if (!OUIDriver.firstVersionLaterThanSecond(getCrsVersion(), "11.2.0.3.0")) {

            return false;
        }


        boolean shared = true;


        logger.log(Level.FINE, "Checking whether Oracle Home \"" + ohPath + "\" is shared or not.");
        String crsHome = detectCrsHome();
        String[] nodes = new String[0];
        if (new File(crsHome).equals(new File(ohPath)))
            nodes = fetchNodeNames();
        else
            nodes = fetchNodeNames(ohPath);
        // isStackRunning also updates crsType, and it throws when no Grid home type applies.
        shared = OsysUtility.isSharedPath(crsHome, ohPath, nodes, isStackRunning(), this.password);
        logger.config("shared: " + shared);


        sharedCheckCached.put(new File(ohPath), shared);

        return shared;

    }

    /**
     * Passed only to OsysUtility.isSharedPath; it stays null unless something sets it.
     */
    protected String password = null;


    /**
     * Makes one HAS per host, named "has_" plus the host name and carrying the cluster version and
     * node role. It is attached to the cluster and the entities only when gihomes holds a Grid
     * home for the host, and that home is then given type "crs". Needs crsCluster from
     * makeClusterObj.
     */
    protected void makeCrsDaemons() {
        for (Host host : hosts) {
            HAS cd = new HAS();
            cd.setName("has_" + host.getName());
            cd.setNodeName(host.getHostName());
            cd.setVersion(crsCluster.getVersion());
            defaultValues(cd);
            cd.setHost(host);
            cd.setCluster(crsCluster);
            cd.setNodeRole(getNodeRole(host.getNodeName()));
            if (this.gihomes.get(host) != null) {
                gihomes.get(host).getInstalledSWComponents().add(cd);
                OracleHome home = this.gihomes.get(host);
                home.setHomeType("crs");
                cd.setRuns_from(home);
                crsCluster.getHAS().add(cd);
                ti.getEntities().add(cd);
            }
        }
    }

    protected CrsType crsType = CrsType.CRS;
    /**
     * Filled by detectCrsHome with homes that hold bin/crsctl.bin but are not flagged in the
     * inventory as the CRS home.
     */
    protected ArrayList<File> crsSftwareInsOnly = new ArrayList<File>();
    /**
     * When non-empty, makeCrsHomes restricts which Grid homes it creates.
     */
    protected ArrayList<File> userSpecifiedHomes = new ArrayList<File>();

    /**
     * First, return the CrsHome if it has already been detected.
     * Second, check the local inventory for a home flagged as the CRS home.
     * Third, record every other home having bin/crsctl.bin in crsSftwareInsOnly.
     * If no CRS home was flagged but software-only Grid Homes exist, use the
     * crs_home from the OLR location file, or else the first software-only Grid Home.
     *
     * @return the detected Grid Home path
     */
    protected String detectCrsHome() {

        if (crsHome != null)
            return crsHome;

        try {
            // 获取全部的oracle home 路径
            ArrayList<String[]> homes = OUIDriver.getHomesList();
            boolean hasCrs = false;
            // Each entry holds the home path at index 0 and a flag at index 1; if several entries
            // carry IS_CRS_HOME, the last one wins.
            for (Object o : homes) {
                String[] homeInfo = (String[]) o;
                String homePath = homeInfo[0];
                if ("IS_CRS_HOME".equals(homeInfo[1])) {
                    crsHome = homePath;
                    hasCrs = true;
                } else {
                    File crsctl = new File(homePath + File.separator + "bin" + File.separator + "crsctl.bin");
                    if (crsctl.exists()) {
                        crsSftwareInsOnly.add(new File(homePath));
                    }
                }
            }
            //如果没有找到crsHome 并且存在软件包安装的CRS，优先使用olr.loc中的crs_home，否则默认第一个为crsHome
            if (!hasCrs && crsSftwareInsOnly.size() > 0) {
                String crsHomeInOlrFile = getCrsHomeFromOlrFile();
                if (crsHomeInOlrFile != null && crsHomeInOlrFile.length() != 0) {
                    crsHome = crsHomeInOlrFile;
                } else {
                    crsHome = crsSftwareInsOnly.get(0).getAbsolutePath();
                }
            }
            // Any exception from the scan, including one from ending the session, is rewrapped as
            // a ProductDriverException that carries its message.
            OUIDriver.endStdInventorySession();
        } catch (Exception e1) {
            throw new ProductDriverException(
                    "Failed to detect Grid Infrastructure setup due to " + e1.getMessage() + ". Please fix the problem and execute opatchauto");
        }


        // Reached when the inventory has neither a flagged CRS home nor any software-only one.
        // This throw is outside the try, so it is not rewrapped.
        if (crsHome == null) {
            throw new ProductDriverException("Cannot detect any valid Grid Infrastructure setup.");
        }

        return crsHome;
    }

    /**
     * Returns the untrimmed text after "=" on the first crs_home line that splits into exactly two
     * parts, e.g. "crs_home=/u01/grid" gives "/u01/grid". Returns null when the file is missing or
     * unreadable, or has no such line.
     */
    String getCrsHomeFromOlrFile() {
        File olrFile = new File("/etc/oracle/olr.loc");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(olrFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.contains("crs_home")) {
                    String[] crshomeLine = line.split("=");
                    if (crshomeLine != null) {
                        if (crshomeLine.length == 2) {
                            return crshomeLine[1];
                        }
                    }
                }
            }
            reader.close();
            return null;
        } catch (IOException ioe) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                }
            }
            return null;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                }
            }
        }
    }

    /**
     * Classifies the Grid home in the order CRS, SIHA, SOFTWARE_ONLY, stores the result in
     * crsType, and throws ConfigurationNotSupported when none applies. It then checks whether the
     * matching stack runs. SOFTWARE_ONLY always yields false, and an InstallException is logged
     * and also yields false.
     */
    boolean isStackRunning() {
        boolean running = false;
        String crsHome = detectCrsHome();
        File gridHome = new File(crsHome);

        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            if (crsInfo.isCRSConfigured(crsHome)) {
                this.crsType = CrsType.CRS;
            } else if (crsInfo.isHAConfigured(crsHome)) {
                this.crsType = CrsType.SIHA;
            } else if (crsSftwareInsOnly.size() > 0) {
                this.crsType = CrsType.SOFTWARE_ONLY;
            } else {
                throw new ProductDriverException("No any valid Grid Home detected on current system",
                        ProductDriverException.Type.ConfigurationNotSupported);
            }

            logger.log(Level.INFO, "crsType: " + crsType);
            if (crsType == CrsType.CRS) {
                running = crsInfo.isCRSRunning(gridHome.getAbsolutePath());
            } else if (crsType == CrsType.SIHA) {
                running = crsInfo.isHARunning(gridHome.getAbsolutePath());
            }
        } catch (InstallException e) {
            logger.log(Level.FINE, e.getMessage());
        }
        return running;
    }


    /**
     * Loads the local inventory homes once and keeps them in localInfo; makeHome calls this before
     * looking up a path.
     */
    @Override
    public LocalInfo getLocalInfo() {
        if (localInfo == null) {

            localInfo = new LocalInfo();
            localInfo.setOracleHomes(OUIDriver.getLocalInfo());

            for (OracleHome oh : localInfo.getOracleHomes()) {
                logger.config("Found local home at " + oh.getPath());
            }
        }
        return localInfo;
    }

    /**
     * Takes the local node from the cluster API or, if that fails, from the first cached node
     * name, so fetchNodeNames must have run. The name must then match a Host in hosts, or
     * findHostByName throws.
     */
    protected void addHostToLocalInfo() {
        // set local host info
        try {

            localInfo.setLocalHostName(Cluster.getLocalNode());

        } catch (Exception e) {
            // try use the node_names retrieved early
            if (node_names == null || node_names.length <= 0) {
                throw new ProductDriverException("Failed to get local node info when crs stack down",
                        ProductDriverException.Type.ProductApiException);
            } else {
                localInfo.setLocalHostName(node_names[0]);
            }

        }

        Host curHost = findHostByName(localInfo.getLocalHostName());
        localInfo.setLocalHost(curHost);
    }

}
