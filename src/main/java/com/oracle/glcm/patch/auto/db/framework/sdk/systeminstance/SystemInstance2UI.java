/*
 * Maps target model classes to tree icons and display labels for a Swing UI. The constructor fills
 * both maps, keyed by exact runtime class, so any other class (including a subclass of Host or
 * OracleHome) gets null from either lookup.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.systeminstance;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SystemInstance2UI {
protected Map<Class<? extends AbstractBaseTarget> , String> iconMap = 
    new HashMap< Class<? extends AbstractBaseTarget> , String>();
protected Map<Class<? extends AbstractBaseTarget>, String > displayStringmap =
    new HashMap<Class<? extends AbstractBaseTarget> , String>();

/**
 * The leading slash makes getResource resolve this path from the classpath root rather than
 * relative to this class's package.
 */
protected String PREFIX = "/oracle/oplan/core/ui/icons/tree";
public SystemInstance2UI(){
    initDisplayStringMap();
    initIconMap();
}

private void initDisplayStringMap() {
    displayStringmap.put(Host.class, "Host");
    displayStringmap.put(OracleHome.class, "Oracle Home");
}

private void initIconMap(){
    iconMap.put(OracleHome.class, "oracleHome_qualifier.png");
    iconMap.put(Host.class, "host_qualifier.png");
}

public Icon getIcon(AbstractBaseTarget target){
   return getIcon(iconMap.get(target.getClass()));
}

private Icon getIcon(String name) {
    if(name == null)
        return null;
    String key = PREFIX + "/" + name;
    URL url = SystemInstance2UI.class.getResource(key);
    // A mapped icon name whose image file is absent from the classpath also yields null.
    if (url == null)
        return null;

    return new ImageIcon(url);
}


public String getDisplayString(AbstractBaseTarget target){
    return displayStringmap.get(target.getClass());
}


}
