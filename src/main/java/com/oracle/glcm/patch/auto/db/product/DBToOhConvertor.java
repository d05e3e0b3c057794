/*
 * Turns a comma-separated list of database names into the distinct Oracle home paths that host
 * them, using the name-to-home map from DBPatchingUtil. getHomeFromDatabase checks the input and
 * groups the known names by home. It then passes both maps to getSelectedDBHomes, which warns when
 * a home hosts databases that were not named, since patching that home affects them too. Unknown
 * names are reported and skipped rather than failing the call.
 */
package com.oracle.glcm.patch.auto.db.product;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

 /* This class takes care of converting the database names into database homes.
   DESC: Patch the DB server homes corresponding to supplied list of database names
 */

public class DBToOhConvertor 
{
    private static final java.util.logging.Logger _log = Logger.getLogger(DBToOhConvertor.class.getName()); 
  public DBToOhConvertor()
  {
  }
/**
 * Throws when no databases are known, or when the split yields nothing; for example "," splits to
 * an empty array and raises the second error.
 */
public List<String> getHomeFromDatabase(String databasenames) throws OPatchAutoException
  {
    List<String> homeList=new ArrayList<String>();
    HashMap<String,String> dbnameMap=DBPatchingUtil.getDatabaseNames();
    HashSet<String> dbhomeset=new HashSet<String>();
    HashMap<String,ArrayList<String>> databaseNames=new HashMap<String,ArrayList<String>>();
    if(dbnameMap.size()==0)
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72044),new Object[] {}),new Object[] {});
    String[] homes= databasenames.split(",");
    if(homes.length<1)
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72045),new Object[] {}),new Object[] {});
    //put corresponding db homes in list
  
    for (String home : homes)
    {
        // Matching is exact because split does not trim, so "db1, db2" looks up " db2" with its
        // leading space.
        if (!dbnameMap.containsKey(home))
        {
            Reporting.report(OPatchAutoHelper.getLocalizedString("DBToOHConverter.invalid.database.warning", new Object[]{home}));
            continue;
        }
      String dbhome=dbnameMap.get(home).toString();
      // Builds a map from each home to the names selected on it; for example "A,B", both hosted on
      // H, gives {H=[A,B]}.
      if(databaseNames.get(dbhome)!=null)
          databaseNames.get(dbhome).add(home);
      else
      {
          ArrayList<String> selecteddbs=new ArrayList<String>();
          selecteddbs.add(home);
          databaseNames.put(dbhome, selecteddbs);
      }
    }
     dbhomeset=getSelectedDBHomes(databaseNames,dbnameMap);
    // The set keeps each home once; HashSet gives no particular order to the returned list.
    homeList.addAll(dbhomeset);
    return homeList;
  }
  
  /**
   * Inverts dbnameMap into a map from each home to all of its databases. For each selected home
   * where fewer databases were named than it hosts, the rest are listed in a WARNING. Example: H
   * hosts A, B and C, and only A was named; removeAll leaves [B,C], and the log reads "Database
   * 'B','C' of home "H" will get impacted...". The selected homes are returned as they are,
   * because this check only warns.
   */
  private HashSet<String> getSelectedDBHomes(HashMap<String,ArrayList<String>> databaseNames,HashMap<String,String> dbnameMap)
  {
      HashSet<String> dbHomeSet = new HashSet<String>();
      StringBuffer buff = new StringBuffer("DBToOhConvertor:getSelectedDatabases called... \n");
      Iterator<String> iter = dbnameMap.keySet().iterator();
      HashMap<String,ArrayList<String>> reverseMap= new HashMap<String,ArrayList<String>>();
      while(iter.hasNext())
      {
          String key=iter.next().toString();
          String value=dbnameMap.get(key).toString();
          if(reverseMap.get(value)!=null)
          {
              reverseMap.get(value).add(key);
          }
          else
          {
              ArrayList<String> names = new ArrayList<String>();
              names.add(key);
              reverseMap.put(value, names);
          }
      }
      iter = databaseNames.keySet().iterator();
      while(iter.hasNext())
      {
          String home = iter.next().toString();
          // reverseMap and its lists are built locally, so removeAll below changes only this copy
          // and never dbnameMap.
          if(reverseMap.get(home)!=null && reverseMap.get(home).size()!=databaseNames.get(home).size())
          {
              ArrayList<String> names=reverseMap.get(home);
              names.removeAll(databaseNames.get(home));
              if(names.size()>0 )
              {
                  buff.append("Database ");
                  int i = 0;
                  for(String db:names)
                  {
                      i++;
                       
                      buff.append("'" + db + "'");
                      
                      // Puts a comma after every name except the last.
                      if(i != names.size())
                      {
                          buff.append(",");
                      }
                   }
                  buff.append(" of home \"" + home + "\" will get impacted. Please specify all databases of the home or use the '-oh' option instead.");
                  
              }
              //log warning
              _log.log(Level.WARNING, buff.toString());
          }
      }
      dbHomeSet.addAll(databaseNames.keySet());
      return dbHomeSet;
  }
  }
