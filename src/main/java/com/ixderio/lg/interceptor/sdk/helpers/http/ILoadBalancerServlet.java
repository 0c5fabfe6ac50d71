package com.ixderio.lg.interceptor.sdk.helpers.http;

/**
 * You should implement this interface if the servlet serves as a load balancer.  Having multiple path infos
 * for the context in which it is deployed does not qualify.
 */
public interface ILoadBalancerServlet {

}
