# Stand-in for Ruby's I18n gem, which can't be loaded under JRuby here: only the calls that
# CubeUtils makes (t and l) and the one the example uses to store translations.
module I18n
  @translations = {}

  def self.backend
    self
  end

  # Merges nested translations, as the gem's backend does; the locale is not kept apart.
  def self.store_translations(_locale, data)
    merge = lambda do |into, from|
      from.each { |k, v| v.is_a?(Hash) ? merge.call(into[k.to_sym] ||= {}, v) : into[k.to_sym] = v }
    end
    merge.call(@translations, data)
  end

  # Looks the dotted key up and replaces each %{name} from the options; the default when missing.
  def self.t(key, **options)
    value = key.to_s.split('.').reduce(@translations) { |node, part| node.is_a?(Hash) ? node[part.to_sym] : nil }
    return options[:default] unless value.is_a?(String)
    value.gsub(/%\{(\w+)\}/) { options.key?($1.to_sym) ? options[$1.to_sym].to_s : $& }
  end

  def self.l(date, format:)
    date.strftime(format)
  end
end
