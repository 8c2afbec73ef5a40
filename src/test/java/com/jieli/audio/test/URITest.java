/*
 * Prints the path and host that java.net.URI parses from a fixed URL; test2 builds a string and
 * discards it. Neither test asserts anything.
 */
package com.jieli.audio.test;

import java.net.URI;

import org.junit.Test;

public class URITest {
    @Test
    public void test1(){
        String url = "http://fdfs.xmcdn.com:90/group34/M00/E0/64/wKgJYVqOIoWBaf8ZADxUXTDmcLw657.mp3";
        System.out.println(URI.create(url).getPath());
        System.out.println(URI.create(url).getHost());
    }

    @Test
    public void test2(){
        new StringBuilder().append(11L).append("-").toString();
    }
}
