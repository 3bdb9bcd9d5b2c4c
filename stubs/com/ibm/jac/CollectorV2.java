/*
 * Stand-in for the host's collector API: the compliance agent that loads collectors is not
 * available here.
 */
package com.ibm.jac;

public abstract class CollectorV2 extends Collector {

    public abstract Message[] executeV2();
}
