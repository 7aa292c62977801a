package com.valrino.software.qflex.mule.analytics.injection;

import java.util.List;

/**
 * One group of injectors that InjectionService runs in list order.
 */
public class Injection {

  private List<Injector> injectors;

  public Injection(List<Injector> injectors) {
    this.injectors = injectors;
  }

  public List<Injector> getInjectors() {
    return injectors;
  }

}
