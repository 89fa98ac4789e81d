// Stand-in for the Najva push SDK's configuration, which no registry here serves. The app
// creates it with no settings and hands it to NajvaClient.
package com.najva.sdk;

public class NajvaConfiguration {
}
