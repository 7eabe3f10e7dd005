// Stand-in for Fabric (see Fabric): a component that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
