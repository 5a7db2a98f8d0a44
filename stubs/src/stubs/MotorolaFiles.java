// Stand-in for the file: connections of Motorola phones (com.motorola.io and com.motorola.io.file),
// which MicroEmulator 2.0.4 lacks. Given to the emulator as "--impl stubs.MotorolaFiles" after
// "--impl org.microemu.cldc.file.FileSystem", it takes over the file: scheme and hands out
// MicroEmulator's own JSR-75 connections (real files under its file-system root) that also
// implement com.motorola.io.file.FileConnection. Given without the JSR-75 file system, it sets that
// up underneath but clears the JSR-75 property, so the app sees a Motorola phone and its
// connections implement com.motorola.io.FileConnection instead (whose list() gives a String[]).
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemConnectorImpl;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class MotorolaFiles extends ConnectorAdapter implements ImplementationInitialization {
    private ConnectorDelegate files;
    private Class<?>[] api;

    public void registerImplementation(Map params) {
        ConnectorDelegate current = ImplFactory.getCGFImplementation("file:");
        if (current instanceof MotorolaFiles) {
            return;
        }
        if (current instanceof FileSystemConnectorImpl) {
            api = new Class<?>[] {javax.microedition.io.file.FileConnection.class,
                    com.motorola.io.file.FileConnection.class};
        } else {
            new FileSystem().registerImplementation(params);
            current = ImplFactory.getCGFImplementation("file:");
            MIDletSystemProperties.clearProperty(FileSystem.detectionProperty);
            System.clearProperty(FileSystem.detectionProperty);
            api = new Class<?>[] {com.motorola.io.FileConnection.class,
                    com.motorola.io.file.FileConnection.class, StreamConnection.class};
        }
        files = current;
        // Taken out of the map first, so registerGCF does not unload the JSR-75 file system.
        ImplFactory.unregistedGCF("file", current);
        ImplFactory.registerGCF("file", this);
    }

    public Connection open(String name, int mode, boolean timeouts) throws java.io.IOException {
        final Connection real = files.open(name, mode, timeouts);
        // The MIDlet's class loader holds its own copy of com.motorola.*: the proxy implements
        // the interfaces as the MIDlet sees them.
        ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Class<?>[] types = new Class<?>[api.length];
        try {
            for (int i = 0; i < api.length; i++) {
                types[i] = Class.forName(api[i].getName(), false, midlet);
            }
        } catch (ClassNotFoundException e) {
            throw new java.io.IOException(e.toString());
        }
        return (Connection) Proxy.newProxyInstance(midlet, types, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                Object result;
                try {
                    result = real.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(real, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // com.motorola.io's list() gives the JSR-75 entries as an array.
                if (m.getReturnType() == String[].class) {
                    Vector<Object> names = new Vector<Object>();
                    for (Enumeration<?> e = (Enumeration<?>) result; e.hasMoreElements();) {
                        names.addElement(e.nextElement());
                    }
                    result = names.toArray(new String[names.size()]);
                }
                return result;
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
