package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK's MapPoi, written from the project's calls only.
 * The project uses it only as a parameter type; the stand-in map has no points of interest.
 */
public class MapPoi {
}
