package ru.dorlavo.lg

/** Ошибка операции с телевизором на webOS. */
class WebosException(message: String) : Exception(message)
