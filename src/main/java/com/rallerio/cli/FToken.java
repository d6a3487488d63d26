/*
 * Pairs a File with the name it is referred to by.
 */
package com.rallerio.cli;

import java.io.File;

class FToken
{
  File            finfo;
  String          Name;

  FToken(File set_meta, String set_name)
  {
    finfo = set_meta;
    Name = set_name;
  }
}
