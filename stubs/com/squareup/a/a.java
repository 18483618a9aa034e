// Stand-in for the obfuscated Square library class that MivorioApplication keeps a reference to:
// only the shared instance that it reads.
package com.squareup.a;

public class a
{
  public static final a a = new a();
}
