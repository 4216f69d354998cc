/*
 * Stand-in for the native libraries that the app only loads and never calls: boost_thread,
 * boost_system, avutil, swscale and avcodec (MainActivity), upnpc, jansson, axtls and ifaddrs
 * (network/Tube.java) and SmartConnection (airlink/AirlinkManager.java). build.sh makes each of
 * them from this empty file.
 */
