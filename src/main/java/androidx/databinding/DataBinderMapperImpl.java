package androidx.databinding;

/**
 * The root mapper DataBindingUtil loads (written as the data-binding compiler would generate it):
 * it hands on to the app's own mapper, which lists the app's binding layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new dssl.client.DataBinderMapperImpl());
  }
}
