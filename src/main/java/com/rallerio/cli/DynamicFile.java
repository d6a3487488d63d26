/*
 * A named in-memory file content held as raw bytes.
 */
package com.rallerio.cli;

class DynamicFile
{
  String                    Name;

  byte[]                    payload;
}
