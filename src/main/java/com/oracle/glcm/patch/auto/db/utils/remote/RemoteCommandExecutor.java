/*
 * Runs commands on one remote host as a Runnable and reports every outcome through an
 * IRemoteCommandResult listener. run opens a connection handler for the host. It then executes
 * either the constructor's single command or one command per home from the map given to
 * setCommandToExecuteInHomes, each through executeAndNotify. The setters only take effect if
 * called before run starts. The handler is closed once all commands finish or the first one fails.
 */
package com.oracle.glcm.patch.auto.db.utils.remote;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class RemoteCommandExecutor implements Runnable {

    private String command;
    private Host host;
    /**
     * When set, each successful command also fetches the object at this remote location through
     * handler.getObject and passes it to the listener.
     */
    private String serializedObjLoc;
    private IRemoteCommandResult resultListener;
    private Logger logger = Logger.getLogger(RemoteCommandExecutor.class.getName());
    /**
     * When non-null, this map replaces the single command, and the iteration order of its keys
     * decides the execution order.
     */
    private Map<Home, String> commandToExecuteInHome = null;
    private Map<String, String> envVariableList = null;
    
    public RemoteCommandExecutor(Host host, IRemoteCommandResult resultListener) {
        super();
        this.host = host;
        this.resultListener = resultListener;
    }
    
    public RemoteCommandExecutor(String command, Host host, IRemoteCommandResult resultListener) {
        this(host,resultListener);
        this.command = command;
    }
    
    public RemoteCommandExecutor(String command, String serializedObjLoc, Host host, IRemoteCommandResult resultListener) {
        this(command,host,resultListener);
        this.serializedObjLoc = serializedObjLoc;
    }
        
    

    public void setCommandToExecuteInHomes(Map<Home, String> commandList){
        this.commandToExecuteInHome=commandList;
    }
    
    public void setEnvVariables(Map<String, String> envVariables){
        this.envVariableList=envVariables;
    }
    
    @Override
    public void run() {
        RemoteConnectionHandler handler=null;
        
        // Tracks the home being run so that failure notices name it. It stays null in
        // single-command mode or when connecting fails.
        Home currentHome=null;
        try {
            try {
                handler =
                        RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(host);

                if (commandToExecuteInHome == null){
                    executeAndNotify(handler, command, null);
                }
                else {
                    Set<Home> homeList = commandToExecuteInHome.keySet();
                    // The first failing home aborts the loop and gets a FAILED notice; later homes
                    // are neither run nor reported.
                    for (Home tmp : homeList) {
                        currentHome = tmp;
                        executeAndNotify(handler, commandToExecuteInHome.get(currentHome), currentHome);
                    }
                }
            } catch (RemoteConnectionException e) {
                resultListener.notifyResult(IRemoteCommandResult.FAILED, e.getLocalizedMessage(), this.host, currentHome, Thread.currentThread(), null);
            }
        } 
        catch (IOException e) {
            this.logger.warning("IOException: "+e.getMessage());
            resultListener.notifyResult(IRemoteCommandResult.FAILED, e.getLocalizedMessage(), this.host, currentHome, Thread.currentThread(), null);
        }
        finally {
            // The handler is null if getRemoteConnectionHandler threw, so close is skipped in that
            // case.
            if(handler != null) {
                handler.close();
            }
        }
    }
    
    /**
     * Output from a failed exec becomes the message of the rethrown RemoteConnectionException, so
     * the FAILED notice in run carries what the command printed.
     */
    private void executeAndNotify(RemoteConnectionHandler handler, String commandToExecute, Home home) throws RemoteConnectionException,
                                                                                          IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            if (envVariableList == null)
                handler.exec(commandToExecute, outputStream);
            else
                handler.exec(commandToExecute, outputStream, envVariableList);
        } catch (RemoteConnectionException e) {
            throw new RemoteConnectionException(outputStream.toString(), e);
        }
        String outPutMsg = outputStream.toString();
        // SUCCESS is sent once per command, so a map of three homes yields up to three notices
        // from this same thread.
        resultListener.notifyResult(IRemoteCommandResult.SUCCESS, outPutMsg, this.host, home, Thread.currentThread(), 
                                    this.serializedObjLoc != null ? handler.getObject(serializedObjLoc) : null);
        outputStream.flush();
        outputStream.close();
    }
}
