package com.zennotec.cp.sys.config;

/**
 * Stand-in for the gateway's configuration: the state tree of an application, unused here.
 */
public class StateNode {
}
