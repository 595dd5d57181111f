/*
 * Stand-in for the host's categories of stored metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
