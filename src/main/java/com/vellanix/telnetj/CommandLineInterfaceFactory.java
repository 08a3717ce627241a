/*
 * Looks up a public constructor taking a TelnetConnection and a Host on the given class once, then
 * builds a new instance with them on every connect call. Reflection failures during construction
 * are printed and swallowed, so connect always returns normally.
 */
package com.vellanix.telnetj;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class CommandLineInterfaceFactory
  implements InterfaceFactory
{
  private Constructor commandLineInterfaceConstructor;
  
  public CommandLineInterfaceFactory(Class commandLineInterfaceClass)
    throws NoSuchMethodException
  {
    // A class without an exactly matching public constructor fails here, when the factory is
    // created, rather than on each connection.
    this.commandLineInterfaceConstructor = commandLineInterfaceClass.getConstructor(new Class[] { TelnetConnection.class, Host.class });
  }
  
  public void connect(TelnetConnection telnet, Host host)
  {
    try
    {
      this.commandLineInterfaceConstructor.newInstance(new Object[] { telnet, host });
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }
}
