/*
 * Holds per-session state that the request helpers read and fill, such as the token and the
 * cluster lists. When run as a thread, it logs the session out without printing the response, then
 * prints "Bye".
 */
package com.rallerio.cli;

import java.util.ArrayList;

public class Context extends Thread
{
  public String         access_token;
  public String         user;
  public String         pass;
  public String         app_name;
  public String         Cluster;
  public String         current_project;
  public String         current_database;
  public long           Last_m_env;
  public String         working_dir;
  public ArrayList<String> lb_cluster;
  public ArrayList<String> app_cluster;

  public void run()
  {
    try {
      CommandLineParser.ExecCommand(this, "clogout", false);
      System.out.println("Bye");
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
