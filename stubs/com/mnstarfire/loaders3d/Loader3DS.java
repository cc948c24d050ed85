// Stand-in for an outside 3DS file loader; it hands on to Debian's java3ds-fileloader. See
// README, "Stand-ins".
package com.mnstarfire.loaders3d;

/** Loads .3ds files through com.microcrowd's loader. */
public class Loader3DS extends com.microcrowd.loader.java3d.max3ds.Loader3DS {
}
