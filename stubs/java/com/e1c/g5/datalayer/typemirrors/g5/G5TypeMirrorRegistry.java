// Stand-in for the host's registry of type mirrors (only passed around by the plug-in).
package com.e1c.g5.datalayer.typemirrors.g5;

public interface G5TypeMirrorRegistry {
}
