package ru.pelraro.notify.core.api;

import java.util.List;

import dagger.Lazy;

import lanrabex.wiring.Initializer;

/**
 * A group of API calls that the core initializes together with the plugins it depends on.
 */
public interface ApiGroup extends Initializer {

    List<Lazy<Initializer>> getPlugins();
}
