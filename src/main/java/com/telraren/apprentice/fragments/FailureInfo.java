package com.telraren.apprentice.fragments;

/**
 * one record (ID/Name) of FailureInfo.xml, shown in the failure spinners
 */
public class FailureInfo
{
    private final String id;
    private final String name;

    public FailureInfo(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
