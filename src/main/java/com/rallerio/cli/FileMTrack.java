/*
 * Records a file name with its last-modified time and an existence flag.
 */
package com.rallerio.cli;

class FileMTrack
{
  String            Name;
  long              last_modified;
  boolean           exists;

  FileMTrack(String set_name, Long set_modified)
  {
    Name = set_name;
    last_modified = set_modified;
  }
}
