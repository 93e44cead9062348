package com.nhncorp.lucy.bloc.thrift.sample;

/**
 * Record type of the sample module. Its fields get Thrift ids in name order: label -1, x -2.
 */
public class Point {
    private String label;
    private int x;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }
}
