/*
 * Supplies the concrete database. Three DAO implementations are each built on first request,
 * cached, and bound to this database instance. The protected overrides give the base class its
 * table names and an open delegate, plus empty collections for the other hooks.
 */
package com.ixvevex.cloud2.db

import kotlin.reflect.KClass
import unnamed.CloudServiceDao
import unnamed.CloudServiceDao_Impl
import unnamed.DBOpenDelegate
import unnamed.DeleteJobDao
import unnamed.DeleteJobDao_Impl
import unnamed.UploadJobDao
import unnamed.UploadJobDao_Impl
import unnamed.afd
import unnamed.vr7

public class DB_Impl : DB() {
  /**
   * Kotlin's default lazy is synchronized, so each DAO is built at most once per database, even
   * when first calls run at the same time. The same holds for the two fields below.
   */
  private val firstLazy: Lazy<UploadJobDao> = lazy {
    UploadJobDao_Impl(this)
  }

  private val secondLazy: Lazy<DeleteJobDao> = lazy {
    DeleteJobDao_Impl(this)
  }

  private val thirdLazy: Lazy<CloudServiceDao> = lazy {
    CloudServiceDao_Impl(this)
  }

  protected override fun b(): vr7 {
    val map1: MutableMap<String, String> = mutableMapOf<String, String>()
    val map2: MutableMap<String, Set<String>> = mutableMapOf<String, Set<String>>()
    // Both maps start empty. The three table-name strings follow the database itself.
    return vr7(this, map1, map2, "upload_jobs", "delete_jobs", "cloud_services")
  }

  protected override fun c(): afd = DBOpenDelegate(this)

  /**
   * The incoming map is ignored, and a fresh empty list is returned on every call.
   */
  protected override fun a(map: LinkedHashMap<Any, Boolean>): MutableList<Any> {
    val _autoMigrations: MutableList<Any> = mutableListOf<Any>()
    return _autoMigrations
  }

  protected override fun e(): MutableSet<Any> = mutableSetOf<Any>()

  /**
   * Each of the three DAO classes maps to an empty list. The method g builds an identical map.
   */
  protected override fun f(): MutableMap<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf<KClass<*>, List<KClass<*>>>()
    _typeConvertersMap.put(UploadJobDao::class, emptyList())
    _typeConvertersMap.put(DeleteJobDao::class, emptyList())
    _typeConvertersMap.put(CloudServiceDao::class, emptyList())
    return _typeConvertersMap
  }

  protected override fun g(): MutableMap<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf<KClass<*>, List<KClass<*>>>()
    _typeConvertersMap.put(UploadJobDao::class, emptyList())
    _typeConvertersMap.put(DeleteJobDao::class, emptyList())
    _typeConvertersMap.put(CloudServiceDao::class, emptyList())
    return _typeConvertersMap
  }

  public override fun uploadJobDao(): UploadJobDao = firstLazy.value

  public override fun deleteJobDao(): DeleteJobDao = secondLazy.value

  public override fun cloudServiceDao(): CloudServiceDao = thirdLazy.value
}
