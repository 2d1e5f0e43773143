/*
 * The lessons kept on the device: the bundled units and an imported teacher pack. A unit is
 * {id, title, subject, grade, summary, steps}; LocalTeacher finds units by the words of a
 * question, narrowed to the student's grade (track) when one is known.
 */
package com.mimetro.app

import org.json.JSONObject

class LocalLesson(val id: String, val title: String, val subject: String, val grade: String, val summary: String, val steps: List<String>) {
    /**
     * The whole lesson as the board shows it: title, summary and the numbered steps.
     */
    fun board(): String = "$title\n\n$summary\n\n${steps.mapIndexed { index, step -> "${index + 1}. $step" }.joinToString("\n")}"
}

class LocalTeacher(lessons: List<JSONObject>) {
    private val units = lessons.map(::parse)

    /**
     * A unit matches when its normalized title is in the question, or when every word of the
     * title longer than two letters is. A blank track keeps every grade.
     */
    fun find(text: String, track: String): List<LocalLesson> {
        val question = normalize(text)
        return units.filter { track.isBlank() || it.grade == track }.filter { unit ->
            val title = normalize(unit.title)
            val words = title.split(Regex("[^a-z0-9]+")).filter { it.length > 2 }
            question.contains(title) || (words.isNotEmpty() && words.all { question.contains(it) })
        }
    }

    companion object {
        /**
         * Returns the units of a pack, or throws with the reason the pack is refused.
         */
        fun validatePack(text: String): List<JSONObject> {
            val root = runCatching { JSONObject(text) }.getOrElse { throw IllegalArgumentException("Paket okunamadı: geçerli bir JSON değil.") }
            val units = root.optJSONArray("units") ?: throw IllegalArgumentException("Pakette “units” listesi yok.")
            if (units.length() == 0) throw IllegalArgumentException("Pakette ders yok.")
            val ids = mutableSetOf<String>()
            return units.rows().also { if (it.size != units.length()) throw IllegalArgumentException("Paketteki her ders bir nesne olmalı.") }.onEachIndexed { index, unit ->
                val missing = listOf("id", "title", "subject").filter { unit.text(it).isBlank() }
                if (missing.isNotEmpty()) throw IllegalArgumentException("${index + 1}. derste eksik alan: ${missing.joinToString()}.")
                if ((unit.optJSONArray("steps")?.length() ?: 0) == 0) throw IllegalArgumentException("“${unit.text("title")}” dersinde adım yok.")
                if (!ids.add(unit.text("id"))) throw IllegalArgumentException("Aynı kimlik iki kez kullanılmış: ${unit.text("id")}.")
            }
        }

        fun parse(unit: JSONObject): LocalLesson {
            val steps = unit.optJSONArray("steps")
            return LocalLesson(unit.text("id"), unit.text("title"), unit.text("subject"), unit.text("grade"), unit.text("summary"), (0 until (steps?.length() ?: 0)).map { steps!!.optString(it) })
        }

        /**
         * Lower-cases with Turkish rules and folds the Turkish letters, so "Niçin" gives "nicin".
         */
        fun normalize(text: String): String = text.replace('I', 'ı').replace('İ', 'i').lowercase()
            .map { when (it) { 'ı' -> 'i'; 'ş' -> 's'; 'ç' -> 'c'; 'ğ' -> 'g'; 'ö' -> 'o'; 'ü' -> 'u'; 'â' -> 'a'; 'î' -> 'i'; 'û' -> 'u'; else -> it } }
            .joinToString("").replace("\u0307", "")
    }
}
