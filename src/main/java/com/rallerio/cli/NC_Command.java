/*
 * Contract for a command handler that processes one command line within a session Context.
 */
package com.rallerio.cli;

public interface NC_Command
{
  int Process(String command, Context use_context);
}
